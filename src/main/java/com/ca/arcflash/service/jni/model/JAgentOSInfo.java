package com.ca.arcflash.service.jni.model;

/** OS data of the agent that wrote a session, filled by the native side. */
public class JAgentOSInfo {

}
