/*
 * Records three permission flags for an organization reference and round-trips them through the
 * shared binary buffer. The parent serializes first, then come the org reference string and the
 * three flags, and parse reads them in that same order. Each flag starts as false, and its setter
 * passes the value through the inherited toBoolean with false as the fallback argument. equals and
 * hashCode compare the inherited id, the org reference and all three flags.
 */
package com.zalvotor.model.dto.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Permissions extends OrganizationObject {
    private String orgRid;
    /**
     * These are boxed Booleans, so the getters return objects; because of the false initializers,
     * a fresh instance serializes with every flag off.
     */
    private Boolean canUploadPictures = false, canUploadFileContents = false, canPublishBundles = false;

    @Override
    public DTOType getType() {
        return DTOType.PERMISSIONS;
    }

    @Override
    public void serialize( final ByteBuffer buffer ) throws Exception {
        super.serialize( buffer );
        // The order is orgRid, then pictures, file contents and bundle publishing; parse depends
        // on that exact order.
        this.dataLength += buffer.putString( orgRid );
        this.dataLength += buffer.putBoolean( canUploadPictures );
        this.dataLength += buffer.putBoolean( canUploadFileContents );
        this.dataLength += buffer.putBoolean( canPublishBundles );

        commitSerialization( buffer );
    }

    @Override
    public void parse( final ByteBuffer buffer ) throws Exception {
        super.parse( buffer );
        this.orgRid = buffer.getString();
        this.canUploadPictures = buffer.getBoolean();
        this.canUploadFileContents = buffer.getBoolean();
        this.canPublishBundles = buffer.getBoolean();
    }

    public String getOrgRid() {
        return orgRid;
    }

    /**
     * The value is stored as given, with no fallback, unlike the flag setters.
     */
    public void setOrgRid( String orgRid ) {
        this.orgRid = orgRid;
    }

    public Boolean canUploadPictures() {
        return canUploadPictures;
    }

    public void setCanUploadPictures( Boolean canUploadPictures ) {
        this.canUploadPictures = toBoolean( canUploadPictures, false );
    }

    public Boolean canUploadFileContents() {
        return canUploadFileContents;
    }

    public void setCanUploadFileContents( Boolean canUploadFileContents ) {
        this.canUploadFileContents = toBoolean( canUploadFileContents, false );
    }

    public Boolean canPublishBundles() {
        return canPublishBundles;
    }

    public void setCanPublishBundles( Boolean canPublishBundles ) {
        this.canPublishBundles = toBoolean( canPublishBundles, false );
    }

    @Override
    public boolean equals( final Object o ) {
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        final Permissions that = (Permissions) o;
        return Objects.equals( getId(), that.getId() ) &&
                Objects.equals( orgRid, that.orgRid ) &&
                Objects.equals( canUploadPictures, that.canUploadPictures ) &&
                Objects.equals( canUploadFileContents, that.canUploadFileContents ) &&
                Objects.equals( canPublishBundles, that.canPublishBundles );
    }

    @Override
    public int hashCode() {
        return Objects.hash( getId(), orgRid, canUploadPictures, canUploadFileContents, canPublishBundles );
    }
}
