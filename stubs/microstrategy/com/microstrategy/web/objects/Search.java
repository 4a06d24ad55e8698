// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// a search for objects. Names and patterns are matched whole, ignoring case.
package com.microstrategy.web.objects;

final class Search implements WebSearch {
    private final Session session;
    private final Items types = new Items();
    private String root;
    private String name;
    private Folder results;

    Search(Session session) {
        this.session = session;
    }

    @Override
    public SimpleList types() {
        return types;
    }

    /** With a root the stand-in returns its direct children, without one the whole project. */
    @Override
    public void setSearchFlags(int flags) {
    }

    @Override
    public void setFlags(int flags) {
    }

    /** Users are found by their login. */
    @Override
    public void setAbbreviationPattern(String pattern) {
        name = pattern;
    }

    /**
     * Ignored in this stub, unlike the SDK, which limits the search to the given domain.
     */
    @Override
    public void setDomain(int domain) {
    }

    @Override
    public void setSearchRoot(String folderId) {
        root = folderId;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setNamePattern(String pattern) {
        name = pattern;
    }

    /** The stand-in always searches at once. */
    @Override
    public void setAsync(boolean async) {
    }

    @Override
    public void setPollingFrequency(int frequency) {
    }

    @Override
    public void submit() throws WebObjectsException {
        results = session.server().search(types, root, name);
    }

    @Override
    public WebFolder getResults() throws WebObjectsException {
        if (results == null) {
            throw new WebObjectsException("The search is not submitted.");
        }
        return results;
    }
}
