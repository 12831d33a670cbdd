/*
 * A plain enum of sixteen action kinds with no behavior.
 */
package com.dorvavia.cm.app.impl;

public enum KindOfAction {
    ViewProperties, Save, Close, Refresh, Insert, View, Edit, Copy, Cancel, Unlock, Preview, Other, RefreshPreview, TabPrevious, TabNext, TabClose;
}
