package jetbrains.youtrack.integration.vcs.ui;

/**
 * How an integration kind stands for an issue: one of its processors serves the project,
 * it has processors elsewhere, or it has none.
 */
public enum IntegrationStatus {
  ENABLED_FOR_PROJECT, KNOWN, UNKNOWN
}
