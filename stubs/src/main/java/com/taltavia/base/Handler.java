// Stand-in for the host framework's event handler base class (com.taltavia.base.Handler), which EDIMgr extends.
package com.taltavia.base;

public abstract class Handler {

	public abstract OutEvent processEvent(InEvent request);

	public abstract void setup();
}
