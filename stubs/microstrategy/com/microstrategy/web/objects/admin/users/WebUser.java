// Stand-in for WebUser of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects.admin.users;

import com.microstrategy.web.objects.WebObjectInfo;

public interface WebUser extends WebObjectInfo {
    String getLoginName();
}
