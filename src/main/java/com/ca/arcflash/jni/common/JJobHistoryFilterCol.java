package com.ca.arcflash.jni.common;

/** Filter of a native job history query; empty: all rows. */
public class JJobHistoryFilterCol {

}
