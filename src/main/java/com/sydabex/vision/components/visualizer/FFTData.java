/*
 * Wraps a public byte array passed to the FFT rendering overloads.
 */
package com.sydabex.vision.components.visualizer;

public class FFTData {
    public byte[] bytes;

    public FFTData(byte[] bytes) {
        this.bytes = bytes;
    }
}
