package com.quasatec.floating_info;

/** 
 * Automatically generated file. DO NOT MODIFY
 */ 
public final class BuildConfig {
    public final static boolean DEBUG = true; 
}
