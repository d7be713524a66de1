package com.ca.arcflash.service.jni.model;

/** One file entry the native side lists. */
public class JFileInfo {

}
