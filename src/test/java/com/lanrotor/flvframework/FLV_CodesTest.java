package com.lanrotor.flvframework;

import org.junit.Test;

import static org.junit.Assert.*;

public class FLV_CodesTest {

    @Test
    public void nativeErrorCodesMapByPositionWithUnknownOutOfRange() {
        assertEquals(FLV_ErrorCode.ERROR_OK, FLV_ErrorCode.getFromValue(0));
        assertEquals(FLV_ErrorCode.ERROR_CONNECT_FAILED, FLV_ErrorCode.getFromValue(4));
        assertEquals(FLV_ErrorCode.ERROR_UNKNOWN, FLV_ErrorCode.getFromValue(-1));
        assertEquals(FLV_ErrorCode.ERROR_UNKNOWN, FLV_ErrorCode.getFromValue(FLV_ErrorCode.values().length));
    }

    @Test
    public void logLevelsNeverNullAndVerboseIsTheWidest() {
        assertEquals(FLV_LogLevel.ERROR, FLV_LogLevel.getFromValue(1));
        assertEquals(FLV_LogLevel.VERBOSE, FLV_LogLevel.getFromValue(99));
        for (FLV_LogLevel level : FLV_LogLevel.values())
            assertTrue(level.ordinal() <= FLV_LogLevel.VERBOSE.ordinal());
    }
}
