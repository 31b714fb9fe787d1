package org.selveno.modules.forge.visibility;

import java.util.regex.Pattern;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the published state of a store node.
 *
 * <p>Published state is inherited: the node and its ancestors up to the site are walked,
 * and every one of them of a draft-capable type must carry a published boolean set to
 * true. For such a node, any other value &mdash; false or a missing property &mdash;
 * evaluates to a draft. Nodes of other types do not affect the result.
 *
 * <p>Two read contexts are exposed:
 * <ul>
 *   <li>{@link #isPublished(JCRNodeWrapper)} &mdash; the strict contract: a draft is
 *       hidden from everyone.</li>
 *   <li>{@link #isVisibleToCaller(JCRNodeWrapper)} &mdash; a draft node in the chain is
 *       tolerated when the caller holds {@code jcr:write} on that draft node.</li>
 * </ul>
 * Any evaluation failure is treated as a draft.
 */
public final class StoreVisibility {

  /** Root path of the modules repository, relative to a site. */
  public static final String MODULES_REPOSITORY = "/contents/modules-repository";

  static final String PUBLISHED = "published";

  private static final String JCR_WRITE = "jcr:write";
  private static final String SITE_TYPE = "jnt:virtualsite";
  // The element types carrying the published flag.
  private static final String[] DRAFT_TYPES = {"jmix:forgeElement", "jnt:forgeModuleVersion", "jnt:forgePackageVersion"};
  // Exactly a site's modules repository: /sites/<site>/contents/modules-repository
  private static final Pattern MODULES_REPOSITORY_PATH = Pattern.compile(
      Pattern.quote("/sites/") + "[^/]+" + Pattern.quote(MODULES_REPOSITORY));

  private static final Logger LOGGER = LoggerFactory.getLogger(StoreVisibility.class);

  private StoreVisibility() {
  }

  /**
   * Whether the node is published for everyone: no node in its chain up to the site is a
   * draft.
   */
  public static boolean isPublished(JCRNodeWrapper node) {
    return check(node, false);
  }

  /**
   * Whether the node is visible to the current caller: as
   * {@link #isPublished(JCRNodeWrapper)}, except that each draft node in the chain is
   * accepted when the caller holds {@code jcr:write} on it.
   */
  public static boolean isVisibleToCaller(JCRNodeWrapper node) {
    return check(node, true);
  }

  /** Path of the modules repository of the given site key. */
  public static String modulesRepositoryPath(String siteKey) {
    // For example, "acme" gives "/sites/acme/contents/modules-repository".
    return "/sites/" + siteKey + MODULES_REPOSITORY;
  }

  /** Whether the node is the modules repository of a site itself, not one of its descendants. */
  public static boolean isModulesRepository(JCRNodeWrapper node) {
    // matches() needs the whole path, so descendants never match. The site segment cannot contain
    // a slash.
    return node != null && node.getPath() != null && MODULES_REPOSITORY_PATH.matcher(node.getPath()).matches();
  }

  private static boolean check(JCRNodeWrapper node, boolean writerSeesDrafts) {
    if (node == null) {
      return false;
    }
    try {
      // The walk ends at the first site node, which is never checked itself, or where no parent is
      // accessible. A node that is itself a site returns true without any check.
      for (JCRNodeWrapper current = node; current != null && !current.isNodeType(SITE_TYPE); current = parentOf(current)) {
        // jcr:write is checked on the draft node itself, not on the starting node. In strict mode
        // the short-circuit skips the permission call.
        if (isDraft(current) && (!writerSeesDrafts || !current.hasPermission(JCR_WRITE))) {
          return false;
        }
      }
      return true;
    } catch (RepositoryException | RuntimeException e) {
      // Any failure, including a runtime one, hides the node rather than exposing a possible
      // draft.
      LOGGER.warn("Cannot evaluate the published state of {}, treated as a draft: {}", node.getPath(), e.getMessage());
      LOGGER.debug("Published state evaluation failure", e);
      return false;
    }
  }

  private static boolean isDraft(JCRNodeWrapper node) throws RepositoryException {
    for (String type : DRAFT_TYPES) {
      if (node.isNodeType(type)) {
        // The hasProperty guard makes a missing flag count as draft. The first matching draft type
        // decides the result.
        return !node.hasProperty(PUBLISHED) || !node.getProperty(PUBLISHED).getBoolean();
      }
    }
    return false;
  }

  private static JCRNodeWrapper parentOf(JCRNodeWrapper node) throws RepositoryException {
    try {
      // ItemNotFoundException at the root or AccessDeniedException on an unreadable parent ends
      // the walk, so ancestors above that point are not evaluated.
      return node.getParent();
    } catch (ItemNotFoundException | AccessDeniedException e) {
      // No accessible parent: the walk stops here.
      return null;
    }
  }
}
