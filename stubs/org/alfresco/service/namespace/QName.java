// Stand-in for the repository's class of the same name: a namespaced name, equal by value.
package org.alfresco.service.namespace;

public record QName(String namespaceURI, String localName) {

    public static QName createQName(String namespaceURI, String localName) {
        return new QName(namespaceURI, localName);
    }

    @Override
    public String toString() {
        return '{' + this.namespaceURI + '}' + this.localName;
    }
}
