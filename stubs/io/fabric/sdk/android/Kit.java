// Stand-in for Fabric's Kit: what Fabric.with is handed; it has nothing to start here.
package io.fabric.sdk.android;

public abstract class Kit {
}
