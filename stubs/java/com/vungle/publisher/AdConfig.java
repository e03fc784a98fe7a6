// Stand-in for com.vungle.publisher.AdConfig (Vungle SDK); no options.
package com.vungle.publisher;

public class AdConfig {
}
