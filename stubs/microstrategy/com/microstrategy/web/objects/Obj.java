// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// an object of the model (folder, attribute, metric, report or cube, user).
package com.microstrategy.web.objects;

abstract class Obj implements WebObjectInfo {
    final String id;
    final String name;
    final int type;
    final Folder parent;

    /** Creates the object and puts it into its folder {@code parent} (none for the project root and users). */
    Obj(String id, String name, int type, Folder parent) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.parent = parent;
        if (parent != null) {
            parent.add(this);
        }
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    /** The folders above this object, from the project root down. */
    @Override
    public SimpleList getAncestors() {
        Items ancestors = new Items();
        for (Folder f = parent; f != null; f = f.parent) {
            ancestors.add(0, f);
        }
        return ancestors;
    }

    /** The model's objects are always complete. */
    @Override
    public void populate() {
    }

    @Override
    public String toString() {
        return name;
    }
}
