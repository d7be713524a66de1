package com.ca.arcflash.service.jni.model;

/** Receives the progress of a native HTTP download. */
public interface IHttpDownloadCallback {
}
