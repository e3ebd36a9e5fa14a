package unnamed;

/** What the confirm button does next while a new pattern is being made. */
public enum PatternStage
{
  /** The first drawing of the new pattern: the button goes on to the second drawing. */
  CONTINUE,
  /** The second drawing: the button accepts the pattern. */
  DONE
}// PatternStage
