package app.workflow;

/**
 * Interface which enables access to the workflow definition
 *
 */
public interface WorkflowDefinition {

  int getShortDescription();

  int getDescription();

  int getIcon();

  /**
   * For WorkflowType this is the constant name, which WorkflowParser.parse accepts back.
   */
  String getId();
}
