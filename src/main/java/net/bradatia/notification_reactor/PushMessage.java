/*
 * Defines the common read-only shape of a received push message: id, title, body, ticker text, nid
 * and iid, plus the raw provider object inherited from RawDataHolder. toString builds a
 * single-line summary by calling every getter and getRawData, so subclasses must tolerate those
 * calls.
 */
package net.bradatia.notification_reactor;

public abstract class PushMessage implements PushReactor.RawDataHolder {

    /**
     * The push message id.
     */
    public abstract String getId();

    /**
     * The push message title.
     */
    public abstract String getTitle();

    /**
     * The push message body.
     */
    public abstract String getBody();

    public abstract String getIid();

    public abstract String getNid();

    /**
     * The push message ticker text.
     */
    public abstract String getTickerText();

    @Override
    public String toString() {
        return "PfPushMessage ["
                + "id='" + getId() + "'"
                + ", title='" + getTitle() + "'"
                + ", body='" + getBody() + "'"
                + ", ticker='" + getTickerText() + "'"
                + ", nid='" + getNid() + "'"
                + ", iid='" + getIid() + "'"
                + ", rawData=" + getRawData()
                + "]";
    }
}
