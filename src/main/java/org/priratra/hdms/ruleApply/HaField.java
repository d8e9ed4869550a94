/*
 * Records the accept or reject decision for one holding-area field. setFieldRule starts from the
 * rule's accept, confirm and label values and, for records that already exist, lets the rule's
 * null-handling flags override them. Missing rules and equal values always become a reject without
 * a flag, and every path ends by saving the result through the connection.
 */
package org.priratra.hdms.ruleApply;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.priratra.hdms.commons.FieldBase;
import org.priratra.hdms.commons.RecordBase;

public class HaField extends FieldBase
{
  private String _response;

  public HaField(ResultSet oraRec, ResultSet haRec, Connection haConnection,
    RecordBase rec) throws Exception
  {
    super(oraRec, haRec, haConnection, rec);
  }

  public void setFieldRule(FieldRule rule, Connection haConnection)
    throws Exception
  {
    // A null rule means accept the incoming value without a confirmation flag or label.
    if (rule == null)
    {
      _isAccept = true;
      _hasFlag = false;
      _label = null;
      saveRuleResult(haConnection);
      return;
    }
    _hasFlag = rule.hasConfirm();
    _isAccept = rule.isAccept();
    _label = rule.getLabel();
    // The null overrides apply only to existing records; for example, an accepting rule with an
    // incoming null takes acceptIncomingNull and confirmIncomingNull instead, while a rejecting
    // rule with a null target takes acceptIncomingWhenTargetNull and confirmTargetNull.
    if (!_rec.isNew())
    {
      if (_isAccept)
      {
        if (isIncomingNull())
        {
          _isAccept = rule.acceptIncomingNull();
          _hasFlag = rule.confirmIncomingNull();
        }
      }
      else
      {
        if (isTargetNull())
        {
          _isAccept = rule.acceptIncomingWhenTargetNull();
          _hasFlag = rule.confirmTargetNull();
        }
      }
    }
    saveRuleResult(haConnection);
  }

  public void setFieldRuleMissing(Connection haConnection) throws Exception
  {
    rejectAndDoNothing(haConnection);
  }

  public void setFieldEqualAction(Connection haConnection) throws Exception
  {
    rejectAndDoNothing(haConnection);
  }


  /**
   * Shared by the missing-rule and equal-value cases so that both save the same result: reject, no
   * flag and no label.
   */
  private void rejectAndDoNothing(Connection haConnection) throws Exception
  {
    _isAccept = false;
    _hasFlag = false;
    _label = null;
    saveRuleResult(haConnection);
  }

  /**
   * Save the rule result, then the response if one is set.
   * @param haConnection Connection
   * @throws SQLException
   */
  public void saveRuleResult(Connection haConnection) throws SQLException
  {
    super.saveRuleResult(haConnection);
    if (_response != null)
    {
      saveResponse();
    }
  }

  private void saveResponse() throws SQLException
  {
  }
}
