/*
 * Empty class; XadManInterface.init takes an instance of it.
 */
package de.lanritro.x4.server.project;

public class ProjectExplorer {
}
