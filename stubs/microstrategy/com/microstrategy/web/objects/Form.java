// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// an attribute form over a column of the data set.
package com.microstrategy.web.objects;

final class Form implements WebAttributeForm {
    private final String id;
    private final String name;
    private final int dssType;
    private final boolean idForm;
    final boolean display;
    final String column;

    Form(String id, String name, String column, int dssType, boolean idForm, boolean display) {
        this.id = id;
        this.name = name;
        this.column = column;
        this.dssType = dssType;
        this.idForm = idForm;
        this.display = display;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public boolean hasBaseAttributeForm() {
        return true;
    }

    @Override
    public int getBaseAttributeFormDataType() {
        return dssType;
    }

    @Override
    public boolean isIDForm() {
        return idForm;
    }

    @Override
    public String toString() {
        return name;
    }
}
