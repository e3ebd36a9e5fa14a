package com.nimbusds.jwt;

import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Read-only view of a JWT claims set: it offers getters and a JSON export, and no method here
 * changes the claims.
 */
public abstract interface ReadOnlyClaimsSet
{
  public abstract String getIssuerClaim();
  
  public abstract String getSubjectClaim();
  
  /**
   * The audience is an array because a token may name more than one recipient.
   */
  public abstract String[] getAudienceClaim();
  
  /**
   * Time claims are a primitive long, so these getters can never return null.
   */
  public abstract long getExpirationTimeClaim();
  
  public abstract long getNotBeforeClaim();
  
  public abstract long getIssuedAtClaim();
  
  public abstract String getJWTIDClaim();
  
  public abstract String getTypeClaim();
  
  public abstract Object getCustomClaim(String name);
  
  public abstract Map<String, Object> getCustomClaims();
  
  public abstract JSONObject toJSONObject();
}
