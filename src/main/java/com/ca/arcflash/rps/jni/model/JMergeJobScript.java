package com.ca.arcflash.rps.jni.model;

/** Script of a native merge job. */
public class JMergeJobScript {

}
