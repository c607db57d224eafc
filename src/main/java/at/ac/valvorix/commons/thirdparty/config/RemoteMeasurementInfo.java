package at.ac.valvorix.commons.thirdparty.config;

/**
 * Points at one measurement in another platform's observation provider: its row id there
 * (sequence number), its uuid, its absolute time and the id of the config it was made with.
 * Two references are equal when their uuids are.
 */
public final class RemoteMeasurementInfo {

  public final long sequenceNumber;
  public final String uuid;
  public final String timestamp;
  public final int configId;

  private RemoteMeasurementInfo(long sequenceNumber, String uuid, String timestamp, int configId) {
    this.sequenceNumber = sequenceNumber;
    this.uuid = uuid;
    this.timestamp = timestamp;
    this.configId = configId;
  }

  public static RemoteMeasurementInfo of(long sequenceNumber, String uuid, String timestamp, int configId) {
    return new RemoteMeasurementInfo(sequenceNumber, uuid, timestamp, configId);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RemoteMeasurementInfo && (uuid == null ? ((RemoteMeasurementInfo) o).uuid == null : uuid.equals(((RemoteMeasurementInfo) o).uuid));
  }

  @Override
  public int hashCode() {
    return uuid == null ? 0 : uuid.hashCode();
  }

  @Override
  public String toString() {
    return "RemoteMeasurementInfo[" + sequenceNumber + ", " + uuid + ", " + timestamp + ", " + configId + "]";
  }
}
