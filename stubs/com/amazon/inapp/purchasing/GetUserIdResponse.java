package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon In-App Purchasing SDK's answer to a user id request (see
 * PurchasingManager).
 */
public class GetUserIdResponse
{
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final String requestId;
	private final GetUserIdRequestStatus status;
	private final String userId;

	GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId)
	{
		this.requestId = requestId;
		this.status = status;
		this.userId = userId;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus()
	{
		return status;
	}

	public String getUserId()
	{
		return userId;
	}
}
