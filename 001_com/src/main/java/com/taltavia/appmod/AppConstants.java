/*
 * An empty interface that declares no constants or methods of its own.
 */
package com.taltavia.appmod;

public interface AppConstants {
}
