package org.priratra.util.wm;

import org.webmacro.engine.DefaultEvaluationExceptionHandler;

/**
 * Evaluation exception handler that marks the in-line warning and error messages
 * written for template property substitution errors with an
 * <code>&lt;&lt;&lt;IGNORE&gt;&gt;&gt;</code> prefix.
 */
public class BCDEvaluationExceptionHandler extends DefaultEvaluationExceptionHandler
  {
  public String warningString(String desc)
    {
    return "<<<IGNORE>>> WARNING: " + desc;
    }

  public String errorString(String desc)
    {
    return "<<<IGNORE>>> ERROR: " + desc;
    }
  }
