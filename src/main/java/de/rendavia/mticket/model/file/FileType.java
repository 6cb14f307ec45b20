/*
 * Lists file kinds; LOGO is the only one.
 */
package de.rendavia.mticket.model.file;

/** Kind of a file the library keeps in the app's files, as ResourceUpdateListener reports it. */
public enum FileType {
    LOGO
}
