package de.raldeza.fchwls.net;

/**
 * Pairs a raw HTTP code with its Status constant. Each setter changes only one of the two, so
 * after a setter call they may disagree.
 */
public class NetStatus {
  private int mStatusCode;
  private Status mStatus;
  /**
   * unknown() always returns this same object, so changing it through a setter affects every
   * holder.
   */
  private static final NetStatus UNKNOWN = new NetStatus(-1);

  /**
   * Creates a new NetStatus object for the given status code
   * @param statusCode the HTTP response status code
   */
  public NetStatus(int statusCode) {
    mStatusCode = statusCode;
    // Codes without their own constant, such as 500, map to UNKNOWN.
    mStatus = Status.findStatus(statusCode);
  }

  /**
   * Shared NetStatus instance with status code -1 and Status UNKNOWN
   * @return the shared NetStatus instance
   */
  public static NetStatus unknown() {
    return UNKNOWN;
  }

  /**
   * Whether this status can be counted as successful
   * @return true if the the status code is >=200 and < 300
   */
  public boolean isSuccessful() {
    // Success depends on the numeric code only. For example, 204 is successful even though its
    // Status is UNKNOWN.
    return getStatusCode() < 300 &&
        getStatusCode() >= 200;
  }

  /**
   * Retrieves the status enum
   * @return the status enum
   */
  public Status getStatus() {
    return mStatus;
  }

  /**
   * Sets the given status. Note that the given status is not related to the status code and therefore is not synced
   *
   * @param status the status to use
   */
  public void setStatus(Status status) {
    mStatus = status;
  }

  /**
   * Retrieves the status code
   * @return the status code
   *
   * @see de.raldeza.fchwls.net.NetStatus.Status for a list of info about some selected status codes
   */
  public int getStatusCode() {
    return mStatusCode;
  }

  /**
   * Sets the given status. Note that the given status code is not synced with the status type
   * @param statusCode the status code to be set
   */
  public void setStatusCode(int statusCode) {
    mStatusCode = statusCode;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getStatusCode());
    sb.append(", ");
    sb.append(getStatus());
    sb.append(", ");
    sb.append(isSuccessful() ? "successful" : "failed");
    return sb.toString();
  }

  /**
   * Both the code and the constant must match, so two instances with the same code can differ
   * after setStatus.
   */
  @Override
  public boolean equals(Object o) {
    boolean equal;

    if (this == o) {
      equal = true;
    } else if (o == null || getClass() != o.getClass()) {
      equal = false;
    } else {
      NetStatus netStatus = (NetStatus) o;

      if (mStatusCode != netStatus.mStatusCode) {
        equal = false;
      } else if (mStatus != netStatus.mStatus) {
        equal = false;
      } else {
        equal = true;
      }
    }
    return equal;
  }

  /**
   * Enum for some selected status codes
   */
  public enum Status {
    /**
     * Only these codes have their own constant.
     */
    SUCCESS(200),
    CREATED(201),
    UNAUTHORIZED(401),
    NOT_FOUND(404),
    NOT_ACCEPTABLE(406),
    UNPROCESSABLE(422),
    UNKNOWN(-1);

    private int code;

    Status(int code) {
      this.code = code;
    }

    /**
     * Returns the first constant with a matching code, otherwise UNKNOWN, and never null.
     */
    public static Status findStatus(int statusCode) {
      Status status = UNKNOWN;
      for (Status s : values()) {
        if (s.code == statusCode) {
          status = s;
          break;
        }
      }
      return status;
    }
  }
}
