/*
 * Stand-in for the libraries that com.lanrotor.flvframework.FLV_Connection loads before
 * FlvFramework (c++_shared and FFmpeg's avutil-55, swresample-2, swscale-4, avcodec-57,
 * avformat-57, postproc-54, avfilter-6, avdevice-57), which can't be had here: the FlvFramework
 * stand-in needs none of them, so each is this empty library under its name (built by pom.xml).
 */
typedef int flv_empty_library;
