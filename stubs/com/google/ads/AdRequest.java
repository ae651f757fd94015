/*
 * Stand-in for the legacy AdMob SDK's com.google.ads.AdRequest (the ad service is not rebuilt
 * here): an empty request; nothing is fetched.
 */
package com.google.ads;

public class AdRequest {
}
