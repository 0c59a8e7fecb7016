// Stand-in for TuSDK's TuFragment: a plain base class for its screens (no real fragment is shown).
package org.lasque.tusdk.impl.activity;

public class TuFragment {
}
