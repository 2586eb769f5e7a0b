// Stand-in for the repository's class of the same name: the child or zone is already there.
package org.alfresco.service.cmr.repository;

public class DuplicateChildNodeNameException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DuplicateChildNodeNameException(String name) {
        super("Duplicate child name not allowed: " + name);
    }
}
