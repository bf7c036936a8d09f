// Stand-in for the host framework's outgoing event (com.taltavia.base.OutEvent) returned by Handler.processEvent.
package com.taltavia.base;

public class OutEvent {
}
