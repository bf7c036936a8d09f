// Stand-in for the host framework's incoming event (com.taltavia.base.InEvent) handed to Handler.processEvent.
package com.taltavia.base;

public class InEvent {
}
