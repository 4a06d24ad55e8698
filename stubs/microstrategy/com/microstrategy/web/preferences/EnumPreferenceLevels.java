// Stand-in for EnumPreferenceLevels of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.preferences;

public interface EnumPreferenceLevels {
    PreferenceLevel USER_PROJECT = PreferenceLevel.USER_PROJECT;
    PreferenceLevel USER = PreferenceLevel.USER;
    PreferenceLevel PROJECT = PreferenceLevel.PROJECT;
    PreferenceLevel SERVER = PreferenceLevel.SERVER;
    PreferenceLevel SYSTEM = PreferenceLevel.SYSTEM;
}
