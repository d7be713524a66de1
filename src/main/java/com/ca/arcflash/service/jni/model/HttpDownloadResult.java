package com.ca.arcflash.service.jni.model;

/** Result of a native HTTP download. */
public class HttpDownloadResult {

}
