package org.ixnolin.mobile.server.services.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Filters the navigation spaces shown on mobile: only the branches of the allowed spaces, less
 * the branches of the excluded ones. Ids are compared without case and without the WA prefix.
 */
public class AllowedSpaces {

  /** Gives the parent of a space: its bare numeric id in, the parent's id out, null if unknown. */
  @FunctionalInterface
  public interface ParentResolver {
    String parentOf(String id) throws Exception;
  }

  /** Null when no allowed space is configured, so that only the exclusions filter. */
  private final Set<String> allowed;
  private final Set<String> excluded;

  public AllowedSpaces(String allowed) {
    this(allowed, null);
  }

  public AllowedSpaces(String allowed, String excluded) {
    this.allowed = isBlank(allowed) ? null : ids(allowed);
    this.excluded = isBlank(excluded) ? Set.of() : ids(excluded);
  }

  /**
   * @return true when nothing is configured, so every space stays as it is
   */
  public boolean isUnrestricted() {
    return allowed == null && excluded.isEmpty();
  }

  /**
   * @return true when the configuration names allowed spaces
   */
  public boolean hasAllowedRoots() {
    return allowed != null;
  }

  /**
   * @param id the space id
   * @param parents the hierarchy
   * @return true if the space is in an allowed branch and in no excluded one
   * @throws Exception if the hierarchy lookup fails
   */
  public boolean allows(String id, ParentResolver parents) throws Exception {
    return isUnrestricted() || allows(chain(id, parents));
  }

  /**
   * @param accessible the user's accessible spaces
   * @param parents the hierarchy
   * @return the accessible, allowed spaces whose ancestors are not also shown, in the given order
   * @throws Exception if the hierarchy lookup fails
   */
  public List<String> navigationRoots(List<String> accessible, ParentResolver parents) throws Exception {
    if (isUnrestricted()) {
      return accessible;
    }
    Set<String> accessibleIds = new HashSet<>();
    accessible.forEach(id -> accessibleIds.add(normalize(id)));
    Set<String> kept = new HashSet<>();
    List<String> roots = new ArrayList<>();
    for (String id : accessible) {
      List<String> chain = chain(id, parents);
      if (!allows(chain) || !kept.add(chain.get(0))) {
        continue;
      }
      boolean shownAncestor = false;
      for (int index = 1; index < chain.size() && !shownAncestor; index++) {
        shownAncestor = accessibleIds.contains(chain.get(index)) && allows(chain.subList(index, chain.size()));
      }
      if (!shownAncestor) {
        roots.add(id);
      }
    }
    return roots;
  }

  private boolean allows(List<String> chain) {
    return chain.stream().noneMatch(excluded::contains)
        && (allowed == null || chain.stream().anyMatch(allowed::contains));
  }

  /** The space and its ancestors, up to the root or to the first space seen twice. */
  private static List<String> chain(String id, ParentResolver parents) throws Exception {
    Set<String> chain = new LinkedHashSet<>();
    for (String current = normalize(id); current != null && chain.add(current); ) {
      String parent = parents.parentOf(current);
      current = parent == null ? null : normalize(parent);
    }
    return new ArrayList<>(chain);
  }

  private static Set<String> ids(String configuration) {
    Set<String> ids = new HashSet<>();
    Arrays.stream(configuration.trim().split("[,\\s]+")).map(AllowedSpaces::normalize)
        .filter(id -> !id.isEmpty()).forEach(ids::add);
    return ids;
  }

  private static String normalize(String id) {
    String upper = id.trim().toUpperCase();
    return upper.startsWith("WA") ? upper.substring(2) : upper;
  }

  private static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }
}
