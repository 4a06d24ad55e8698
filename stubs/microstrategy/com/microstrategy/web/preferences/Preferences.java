// Stand-in for Preferences of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.preferences;

public interface Preferences {
    String getValueFrom(String name, PreferenceLevel level);
}
