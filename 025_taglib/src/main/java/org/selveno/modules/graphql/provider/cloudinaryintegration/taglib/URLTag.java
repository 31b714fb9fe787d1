/*
 * Writes a secure Cloudinary delivery URL for an image node as the output of a JSP simple tag. It
 * checks that the node is a jmix:image, then builds a Cloudinary client for the node's site from
 * the site's cloudinarySpace property. It turns the tag attributes into a transformation and maps
 * the node path under the site's files/images folder onto the site's cloudinaryFolder. Invalid
 * nodes and any failure print a placeholder image path instead.
 */
package org.selveno.modules.graphql.provider.cloudinaryintegration.taglib;

import com.cloudinary.Cloudinary;
import com.cloudinary.Transformation;
import com.cloudinary.utils.ObjectUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.lang3.StringUtils;
import org.selveno.bin.Selveno;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLTag extends SimpleTagSupport {

    private static final String DEFAULT_CROP = "scale";
    private static Logger logger = LoggerFactory.getLogger(URLTag.class);

    /**
     * Static and shared by every tag instance and thread; the key includes the site's
     * last-modified time, so editing the site yields a fresh client while older entries stay in
     * the map.
     */
    private static Map<String, Cloudinary> cloudinaryInstances = new ConcurrentHashMap<>();

    private JCRNodeWrapper node;
    private int width = 0;
    private String crop = DEFAULT_CROP;
    private String gravity = null;
    private String effect = null;
    private String raw = null;
    @Override
    public void doTag() throws JspException, IOException {

        try {
            // An invalid node prints the incorrect-node placeholder and skips URL building.
            if(node == null || !node.isNodeType("jmix:image")){
                logger.error("Make sure you pass a node of type jmix:image to Cloudinary taglib.");
                getJspContext().getOut().println(String.format("%s/modules/cloudinary-integration/img/incorrect-node.svg", Selveno.getContextPath()));
                return;
            }

            JCRSiteNode site = node.getResolveSite();
            long time = site.getLastModifiedAsDate().getTime();
            // One Cloudinary instance per site and site modification time
            String key = site.getSiteKey() + "__" + time;
            if(!cloudinaryInstances.containsKey(key)) {
                // The cloud name comes from the site's cloudinarySpace property, and client hints
                // are switched on.
                Cloudinary cloudinary = new Cloudinary(ObjectUtils.asMap(
                        "cloud_name", site.getProperty("cloudinarySpace").getString(),
                        "client_hints", true));
                cloudinaryInstances.put(key, cloudinary);
            }
            Cloudinary cloudinary = cloudinaryInstances.get(key);
            Transformation transformation = new Transformation().crop(crop).fetchFormat("auto");
            if(gravity != null){
                // Double underscores become colons, so the attribute value "auto__face" turns into
                // "auto:face"; the same mapping applies to effect and raw.
                transformation = transformation.gravity(gravity.replaceAll("__", ":"));
            }
            if(effect != null){
                // The effect value is always passed as the parameter of the art effect.
                transformation = transformation.effect("art", effect.replaceAll("__", ":"));
            }
            if(raw != null){
                transformation = transformation.rawTransformation(raw.replaceAll("__", ":"));
            }

            // A width of zero or less chains an auto width with a limit crop of 2000, capping the
            // result at 2000 pixels.
            if(width > 0){
                transformation = transformation.width(width);
            }else{
                transformation = transformation.width("auto").chain().crop("limit").width(2000);
            }

            // With site path /sites/demo and node /sites/demo/files/images/a/b.jpg, this gives
            // a/b.jpg, and a cloudinaryFolder of media turns the source into media/a/b.jpg.
            String cloudinaryImagePath = StringUtils.substringAfter(node.getPath(), site.getPath() + "/files/images/");
            String source = site.getProperty("cloudinaryFolder").getString() + '/' + cloudinaryImagePath;

            String url = cloudinary.url().transformation(transformation).secure(true).generate(source);
            getJspContext().getOut().println(url);

            //Reset parameters
            width = 0;
            // This reset runs only after a successful write; the catch branch leaves the
            // attributes as they were set.
            gravity = null;
            crop = DEFAULT_CROP;
            effect = null;
            raw = null;
        } catch (Exception e) {
            // Any exception, including a missing site property, ends up here and prints the
            // image-not-found placeholder.
            logger.error("Cloudinary configuration is failing: {}", e.getMessage());
            getJspContext().getOut().println(String.format("%s/modules/cloudinary-integration/img/image-not-found.svg", Selveno.getContextPath()));

        }
    }

    public void setNode(JCRNodeWrapper node) {
        this.node = node;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setCrop(String crop) {
        // A null or empty crop falls back to scale.
        this.crop = StringUtils.defaultIfEmpty(crop, DEFAULT_CROP);
    }

    public void setGravity(String gravity) {
        // Empty values become null, so doTag skips that transformation step.
        this.gravity = StringUtils.defaultIfEmpty(gravity, null);
    }

    public void setEffect(String effect) {
        this.effect = StringUtils.defaultIfEmpty(effect, null);
    }

    public void setRaw(String raw) {
        this.raw = StringUtils.defaultIfEmpty(raw, null);
    }
}
