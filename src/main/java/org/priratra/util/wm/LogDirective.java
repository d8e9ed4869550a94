package org.priratra.util.wm;

import java.io.IOException;

import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.Log;
import org.webmacro.PropertyException;
import org.webmacro.TemplateVisitor;
import org.webmacro.directive.Directive;
import org.webmacro.directive.DirectiveBuilder;
import org.webmacro.directive.DirectiveDescriptor;
import org.webmacro.engine.Block;
import org.webmacro.engine.BuildContext;
import org.webmacro.engine.BuildException;

/**
 * <pre>
 * #log - evaluates its block and writes the text to a WebMacro log.
 *
 * #log [as (debug|info|notice|warning|error)] [target="name"] {
 *    message text
 * }
 *
 * The level defaults to "notice" and the log target defaults to "context".
 * </pre>
 */
public class LogDirective extends Directive
  {
  private static final int LOG_AS = 1;
  private static final int LOG_LEVEL_DEBUG = 2;
  private static final int LOG_LEVEL_INFO = 3;
  private static final int LOG_LEVEL_NOTICE = 4;
  private static final int LOG_LEVEL_WARNING = 5;
  private static final int LOG_LEVEL_ERROR = 6;
  private static final int MIN_LOG_LEVEL = LOG_LEVEL_DEBUG;
  private static final int MAX_LOG_LEVEL = LOG_LEVEL_ERROR;
  private static final int LOG_TARGET = 7;
  private static final int LOG_TARGET_VALUE = 8;
  private static final int LOG_BLOCK_TEXT = 9;


  private String logTarget;

  private int logLevel;

  private Block block;

  // The group and choice arguments give the number of following arguments they cover.
  private static final ArgDescriptor[] myArgs =
    {
      new OptionalGroup(2),
      new KeywordArg(LOG_AS, "as"),
      new SingleOptionChoice(5),
      new OptionalGroup(1),
      new KeywordArg(LOG_LEVEL_DEBUG, "debug"),
      new OptionalGroup(1),
      new KeywordArg(LOG_LEVEL_INFO, "info"),
      new OptionalGroup(1),
      new KeywordArg(LOG_LEVEL_NOTICE, "notice"),
      new OptionalGroup(1),
      new KeywordArg(LOG_LEVEL_WARNING, "warning"),
      new OptionalGroup(1),
      new KeywordArg(LOG_LEVEL_ERROR, "error"),

      new OptionalGroup(3),
      new KeywordArg(LOG_TARGET, "target"),
      new AssignmentArg(),
      new QuotedStringArg(LOG_TARGET_VALUE),

      new BlockArg(LOG_BLOCK_TEXT),
    };

  private final static DirectiveDescriptor myDescr =
    new DirectiveDescriptor("log", null, myArgs, null);

  /**
   * Gets the descriptor attribute of the LogDirective class
   *
   * @return The descriptor value
   */
  public static DirectiveDescriptor getDescriptor()
    {
    return myDescr;
    }

  public Object build(DirectiveBuilder db, BuildContext ctx)
      throws BuildException
    {
    // extract info from DirectiveBuilder db

    // extract the log level
    this.logLevel = LOG_LEVEL_NOTICE;
    for (int mll = MIN_LOG_LEVEL; mll <= MAX_LOG_LEVEL; mll++)
      {
      if (db.getArg(mll) != null)
        {
        this.logLevel = mll;
        break;
        }
      }

    // extract target context for logging
    if (db.getArg(LOG_TARGET, ctx) != null)
      {
      this.logTarget = (String) db.getArg(LOG_TARGET_VALUE, ctx); // extract parameter
      }
    else
      {
      this.logTarget = "context"; // Write this message to the Context object held logging mechanism
      }

    this.block = (Block) db.getArg(LOG_BLOCK_TEXT, ctx); // extract parameter
    return this;
    }

  /**
   * Evaluates the block and writes the result to the log at the selected level.
   *
   * @param out
   * @param context
   * @exception PropertyException
   * @exception IOException
   */
  public void write(FastWriter out, Context context)
      throws PropertyException, IOException
    {
    try
      {
      String log_text = (String) this.block.evaluate(context);
      Log logger = context.getLog(logTarget);

      switch (logLevel)
        {
        case LOG_LEVEL_DEBUG:
          logger.debug(log_text);
          break;

        case LOG_LEVEL_INFO:
          logger.info(log_text);
          break;

        case LOG_LEVEL_NOTICE:
          logger.notice(log_text);
          break;

        case LOG_LEVEL_WARNING:
          logger.warning(log_text);
          break;

        case LOG_LEVEL_ERROR:
          logger.error(log_text);
          break;

        default:
          throw new PropertyException("Unknown log level " + logLevel + " for #log");

        }

      }
    catch (PropertyException pe)
      {
      throw pe;     // rethrow exception
      }
    catch (Exception e)
      {
      writeWarning("#log exception: " + e, context, out);    // write other exceptions as a warning
      }
    }

  /**
   * Supports the use of template visitors to traverse the directive
   *
   * @param v Description of the Parameter
   */
  public void accept(TemplateVisitor v)
    {
    v.beginDirective(myDescr.name);
    // TODO - modify following call to include debug level name
    v.visitDirectiveArg("LogLevel", "" + logLevel);
    v.visitDirectiveArg("LogTarget", logTarget);
    v.endDirective();
    }
  }
