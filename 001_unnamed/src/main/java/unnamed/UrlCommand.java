package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.net.URL;

/**
 * A command passing an URL to the connection to open it.
 *
 */
public final class UrlCommand extends TaskBase {

    private final URL url;

    /**
     * Constructor for creating a new <code>UrlCommand</code>.
     *
     * @param url  the URL to open
     */
    public UrlCommand(final URL url) {

        this.url = url;
    }

    /**
     * {@inheritDoc}
     */
    public final void execute() {

        ((NativeSsmsConnection)listener).openConnection(url);
    }


    /**
     * Compares this object with the specified object for equality.
     *
     * @param o the object to compare this <code>UrlCommand</code> against
     * @return true, if the given object is an <code>UrlCommand</code> with the same <code>URL</code>,
     *         false otherwise
     */
    public final boolean equals(Object o) {

        //check for equality of class and referenced URL
        if ( !(o instanceof UrlCommand) ) {

            return false;
        } else {

            UrlCommand other = (UrlCommand)o;

            // Two null URLs are equal.
            if (url == null) {
                return other.url == null;
            } else {

                // URL.equals may resolve host names.
                if (!url.equals(other.url)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns a hash code value for this object.
     *
     * @return the object's hash code value
     */
    public final int hashCode() {

        int hash = 17;

        // A null URL contributes 0.
        hash = hash * 31 + (url == null ? 0 : url.hashCode());

        return hash;
    }

    /**
     * (non-Javadoc)
     *
     * @return <code>UrlCommand</code> in string representation as class name with the URL and port, if any
     */
    public final String toString() {

        if (url == null) {
            return this.getClass().getSimpleName();
        } else {
            return (url.getPort() == -1) ? (this.getClass().getSimpleName() +"("+ url +")") : (this.getClass().getSimpleName() +"("+ url +":"+url.getPort()+")");
        }
    }
}
