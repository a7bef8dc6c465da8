// Stand-in for Facebook Audience Network, which no registry here serves: only what Common calls.
package com.facebook.ads;

public class NativeAd {
}
