/*
 * Turns a workflow name from a measurement into one of the fixed WorkflowType constants. Each
 * constant carries the string resource ids for its long and short description and a drawable id
 * for its icon. Any name that does not match a constant exactly falls back to MSMT_WF_UNDEFINED.
 */
package app.workflow;

import app.resources.DrawableRes;
import app.resources.StringIds;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse workflow information coming from a measurement.
 *
 */
public class WorkflowParser {

  private static final Logger LOG = LoggerFactory.getLogger(WorkflowParser.class);

  /**
   * Maps a string to the workflow object.
   *
   * @param workflowDefinition workflow definition
   * @return WorkflowDefinition
   */
  public static WorkflowDefinition parse(String workflowDefinition) {
    // The fallback is set before parsing, so an invalid name still gives a usable definition
    // instead of null.
    WorkflowDefinition workflow = WorkflowType.MSMT_WF_UNDEFINED;
    try {
      // valueOf is case-sensitive. "MSMT_WF_FREQU_LOW" yields that constant, while
      // "msmt_wf_frequ_low" or null throws. Both are caught below, and the undefined workflow is
      // returned.
      workflow = WorkflowType.valueOf(workflowDefinition);
    } catch (Exception e) {
      LOG.error("Invalid workflow definition: " + workflowDefinition);
    }
    return workflow;
  }

  /**
   * Local definition of possible workflows
   */
  public enum WorkflowType implements WorkflowDefinition {
    /**
     * The arguments are, in order, id, long description, short description and icon. Each id
     * equals its constant name, so getId output parses back to the same constant.
     */
    MSMT_WF_FREQU_HIGH("MSMT_WF_FREQU_HIGH", StringIds.msmt_wf_frequ_high_desc, StringIds.msmt_wf_frequ_high_desc_short,
            DrawableRes.msmt_wf_frequ_high),
    MSMT_WF_FREQU_LOW("MSMT_WF_FREQU_LOW", StringIds.msmt_wf_frequ_low_desc, StringIds.msmt_wf_frequ_low_desc_short,
            DrawableRes.msmt_wf_frequ_low),
    MSMT_WF_UNDEFINED("MSMT_WF_UNDEFINED", StringIds.msmt_wf_undefined_desc,
            StringIds.msmt_wf_undefined_desc_short, DrawableRes.msmt_wf_undefined);

    private final String id;
    private final int description;
    private final int shortDescription;
    private final int iconRes;

    private WorkflowType(final String id, final int description, final int shortDescription, final int iconRes) {
      this.id = id;
      this.description = description;
      this.shortDescription = shortDescription;
      this.iconRes = iconRes;
    }

    @Override
    public int getShortDescription() {
      return this.shortDescription;
    }

    @Override
    public int getDescription() {
      return this.description;
    }

    @Override
    public int getIcon() {
      return iconRes;
    }

    @Override
    public String getId() {
      return this.id;
    }
  }
}
