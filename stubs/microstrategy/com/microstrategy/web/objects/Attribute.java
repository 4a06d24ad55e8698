// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// an attribute and its forms.
package com.microstrategy.web.objects;

final class Attribute extends Obj implements WebAttribute {
    final Forms forms = new Forms();

    Attribute(String id, String name, Folder parent) {
        super(id, name, 12, parent);
    }

    @Override
    public WebAttributeForms getForms() {
        return forms;
    }

    @Override
    public WebElementSource getElementSource() {
        throw new UnsupportedOperationException("Not implmeneted yet.");
    }

    Form idForm() {
        for (WebAttributeForm f : forms.list) {
            if (f.isIDForm()) {
                return (Form) f;
            }
        }
        throw new IllegalStateException(String.format("Attribute %s has no ID form.", name));
    }

    /** The forms a template shows of this attribute until told otherwise: the display forms, else the ID form. */
    Forms viewForms() {
        Forms view = new Forms();
        for (WebAttributeForm f : forms.list) {
            if (((Form) f).display) {
                view.add(f);
            }
        }
        if (view.size() == 0) {
            view.add(idForm());
        }
        return view;
    }
}
