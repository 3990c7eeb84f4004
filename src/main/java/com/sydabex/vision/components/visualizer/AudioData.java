/*
 * Wraps a public byte array that the renderers read through its bytes field.
 */
package com.sydabex.vision.components.visualizer;

public class AudioData {
    public byte[] bytes;

    public AudioData(byte[] bytes) {
        this.bytes = bytes;
    }
}
