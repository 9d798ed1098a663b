package de.rendavia.mticket.request.manifest;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.model.catalog.CategoryProductRelation;
import de.rendavia.mticket.model.product.Category;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.request.ErrorAwareRequest;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Loads the manifest of the current backend for a locale: {locale, product_hash,
 * product_presets_hash, resource_hash} with the hashes of the parts kept on the device. The
 * answer holds each part whose hash differs, with its new hash; an unchanged part is null. The
 * answer comes encrypted with the backend's key; if it can't be read, the same request is made
 * signed.
 */
public class ManifestRequest extends ErrorAwareRequest<ManifestRequest.Manifest> {

    private final String mBody;

    public ManifestRequest(Context context, String locale, String productHash, String presetsHash,
                           String resourceHash) {
        super(context, getBackendUrl("manifest"));
        JsonObject body = new JsonObject();
        body.addProperty("locale", locale);
        body.addProperty("product_hash", productHash);
        body.addProperty("product_presets_hash", presetsHash);
        body.addProperty("resource_hash", resourceHash);
        mBody = body.toString();
        setRequestBody(mBody, "application/json; charset=utf-8");
    }

    @Override
    public SignedJsonRequest<Manifest> createRequest() {
        return new SignedJsonRequest<Manifest>(getContext(), url, mBody) {
            @Override
            protected void applyAuthentication() throws BackendException {
                addDeviceIdentifier();
            }

            @Override
            protected Manifest parseResult(RawResponse response) {
                return parseJson(response, Manifest.class);
            }
        };
    }

    @NonNull
    @Override
    protected String getRequestName() {
        return "ManifestRequest";
    }

    @Override
    protected void handleResponseStatus(RawResponse response) throws HttpStatusException {
        if (response.getStatus().getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new HttpStatusException(response);
        }
    }

    @Override
    protected Manifest parseResult(RawResponse response) {
        return GsonHolder.getGson().fromJson(response.getBody(), Manifest.class);
    }

    /**
     * The catalogue (products with their categories and relations), the product presets and the
     * resource list, each null while unchanged.
     */
    public static class Manifest {
        @SerializedName("product_hash")
        private String productHash;
        private List<Product> products;
        private List<Category> categories;
        @SerializedName("category_product_relations")
        private List<CategoryProductRelation> relations;
        @SerializedName("product_presets_hash")
        private String presetsHash;
        @SerializedName("product_presets")
        private List<Preset> presets;
        @SerializedName("resource_hash")
        private String resourceHash;
        private List<ResourceFile> resources;

        public String getProductHash() {
            return productHash;
        }

        public List<Product> getProducts() {
            return products;
        }

        public List<Category> getCategories() {
            return categories;
        }

        public List<CategoryProductRelation> getRelations() {
            return relations;
        }

        public String getPresetsHash() {
            return presetsHash;
        }

        public List<Preset> getPresets() {
            return presets;
        }

        public String getResourceHash() {
            return resourceHash;
        }

        public List<ResourceFile> getResources() {
            return resources;
        }
    }

    /**
     * A preset cart product under the identifier a host names it by.
     */
    public static class Preset {
        private String identifier;
        @SerializedName("cart_product")
        private JsonElement cartProduct;

        public String getIdentifier() {
            return identifier;
        }

        public JsonElement getCartProduct() {
            return cartProduct;
        }
    }
}
