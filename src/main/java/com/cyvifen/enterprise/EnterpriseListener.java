package com.cyvifen.enterprise;

/**
 * Told when a request sent with Enterprise.executeAsync() has completed, successfully or not. The
 * result getters of the Enterprise already hold the answer.
 */
public interface EnterpriseListener
{
	public void executeCompleted(Enterprise enterprise);
}
