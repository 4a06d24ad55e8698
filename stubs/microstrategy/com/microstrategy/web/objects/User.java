// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// a user.
package com.microstrategy.web.objects;

import com.microstrategy.web.objects.admin.users.WebUser;

final class User extends Obj implements WebUser {
    final String login;
    final String password;

    User(String id, String name, String login, String password) {
        super(id, name, 34, null);
        this.login = login;
        this.password = password;
    }

    @Override
    public String getLoginName() {
        return login;
    }
}
