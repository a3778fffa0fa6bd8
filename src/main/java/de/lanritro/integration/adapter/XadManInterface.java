package de.lanritro.integration.adapter;

import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.util.Hashtable;

/**
 * An adapter of the old style: the server hands the configured parameters and the
 * document "input" to execute.
 */
public interface XadManInterface {
  X4Document execute(Hashtable params);

  boolean Activate();

  boolean Passivate();

  void init(ProjectExplorer projectExplorer);

  int getStatus();
}
