// Stand-in for the ad SDK's error type, which no registry serves.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
