/*
 * Exercises AllowedSpaces, which filters spaces by an allowed list and an optional excluded list,
 * each separated by commas or whitespace. A ParentResolver walks each id up its chain of
 * ancestors. Each test builds a fresh instance from configuration strings, then checks allows for
 * single ids and navigationRoots for lists of roots the user can reach. Together the tests fix the
 * rules of precedence: exclusions beat allowed roots, and unknown ids narrow the filter instead of
 * disabling it.
 */
package org.ixnolin.mobile.server.services.helpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class AllowedSpacesTest {

  /**
   * Keys are bare numbers and values are parent ids; the resolver is called with the numeric part
   * of an id, as the looping test shows with 88. So WA12 climbs to WA11 through key 12, then to
   * WA1 through key 11.
   */
  private final Map<String, String> hierarchy = Map.of(
      "1", "0",
      "2", "0",
      "3", "0",
      "11", "WA1",
      "12", "11",
      "21", "2");
  /**
   * Map.get returns null for ids missing from the map, such as 999 or 88.
   */
  private final AllowedSpaces.ParentResolver parents = hierarchy::get;

  @Test
  void emptyConfigurationKeepsExistingNavigation() throws Exception {
    for (String configuration : new String[] { null, "", "  " }) {
      AllowedSpaces spaces = new AllowedSpaces(configuration);

      assertTrue(spaces.isUnrestricted());
      // The resolver fails if it is ever called, which proves an unrestricted instance answers
      // without climbing the hierarchy.
      assertTrue(spaces.allows("WA21", id -> {
        fail("No hierarchy lookup needed");
        return null;
      }));
    }
  }

  @Test
  void selectedBranchesIncludeTheirDescendantsButNotOtherBranches() throws Exception {
    AllowedSpaces spaces = new AllowedSpaces("WA1,WA3");

    for (String id : List.of("WA1", "WA11", "WA12", "WA3")) {
      assertTrue(spaces.allows(id, parents), id);
    }
    for (String id : List.of("WA2", "WA21")) {
      assertFalse(spaces.allows(id, parents), id);
    }
  }

  @Test
  void whitespaceCaseAndNumericIdsAreAccepted() throws Exception {
    AllowedSpaces spaces = new AllowedSpaces(" WA1 , wa3 , 1 \t WA3 ");

    // Numeric 1 and lowercase wa3 both match, and 2 is dropped because WA2 was not selected; the
    // result keeps the accessible ids in their given spelling and order.
    assertEquals(List.of("1", "WA3"), spaces.navigationRoots(List.of("1", "2", "WA3"), parents));
    assertTrue(spaces.allows("wa12", parents));
  }

  @Test
  void selectedSubspaceBecomesAMobileNavigationRoot() throws Exception {
    AllowedSpaces spaces = new AllowedSpaces("WA11");

    // WA1 is dropped as an ancestor of the selection, and WA12 as a descendant already covered by
    // WA11.
    assertEquals(List.of("WA11"), spaces.navigationRoots(List.of("WA1", "WA11", "WA12"), parents));
    assertFalse(spaces.allows("WA1", parents));
    assertTrue(spaces.allows("WA12", parents));
  }

  @Test
  void selectedDescendantIsNotDuplicatedWhenItsAncestorIsSelected() throws Exception {
    AllowedSpaces spaces = new AllowedSpaces("WA1,WA11,WA3");

    // WA11 and WA12 are omitted because the selected WA1 already covers them.
    assertEquals(List.of("WA1", "WA3"),
        spaces.navigationRoots(List.of("WA1", "WA11", "WA12", "WA3"), parents));
  }

  @Test
  void configuredSpaceCannotExtendTheUsersAccessibleRoots() throws Exception {
    AllowedSpaces spaces = new AllowedSpaces("WA1,WA3");

    // WA3 is configured but absent from the accessible list, so it does not appear.
    assertEquals(List.of("WA1"), spaces.navigationRoots(List.of("WA1", "WA11"), parents));
  }

  @Test
  void selectedAccessibleChildIsNotHiddenByAnInaccessibleSelectedAncestor() throws Exception {
    AllowedSpaces spaces = new AllowedSpaces("WA1,WA11");

    // WA1 is not in the input, so the selected WA11 becomes the root itself.
    assertEquals(List.of("WA11"), spaces.navigationRoots(List.of("WA11", "WA12"), parents));
  }

  @Test
  void unknownOrMalformedIdsDoNotDisableTheFilter() throws Exception {
    for (String configuration : List.of("WA999", "WA", ",")) {
      AllowedSpaces spaces = new AllowedSpaces(configuration);

      assertFalse(spaces.isUnrestricted());
      // Each of these configurations yields no roots, so unknown or empty ids leave an allow list
      // that matches nothing instead of falling back to unrestricted.
      assertEquals(List.of(), spaces.navigationRoots(List.of("WA1", "WA3"), parents));
    }
  }

  @Test
  void duplicateAccessibleIdAliasesDoNotDuplicateNavigationEntries() throws Exception {
    AllowedSpaces spaces = new AllowedSpaces("WA1");

    // 1 and WA1 name the same space, so only the first spelling is kept.
    assertEquals(List.of("WA1"), spaces.navigationRoots(List.of("WA1", "1"), parents));
  }

  @Test
  void malformedHierarchyCannotLoopIndefinitely() throws Exception {
    AtomicInteger lookups = new AtomicInteger();
    AllowedSpaces spaces = new AllowedSpaces("WA1");

    // WA88 resolves to WA89 and WA89 back to WA88; exactly two lookups shows the walk stops when
    // it revisits an id instead of cycling.
    assertFalse(spaces.allows("WA88", id -> {
      lookups.incrementAndGet();
      return "88".equals(id) ? "WA89" : "WA88";
    }));
    assertEquals(2, lookups.get());
  }

  @Test
  void exclusionOnlyHidesItsBranchAndKeepsOtherRoots() throws Exception {
    // An empty allowed list with an exclusion gives no allowed roots yet stays restricted, so only
    // the WA1 branch is hidden.
    AllowedSpaces spaces = new AllowedSpaces("", "WA1");

    assertFalse(spaces.hasAllowedRoots());
    assertFalse(spaces.isUnrestricted());
    for (String id : List.of("WA1", "WA11", "WA12")) {
      assertFalse(spaces.allows(id, parents), id);
    }
    for (String id : List.of("WA2", "WA21", "WA3")) {
      assertTrue(spaces.allows(id, parents), id);
    }
  }

  @Test
  void excludedSubspaceDoesNotHideItsParent() throws Exception {
    AllowedSpaces spaces = new AllowedSpaces("WA1,WA3", "WA11");

    assertTrue(spaces.allows("WA1", parents));
    assertTrue(spaces.allows("WA3", parents));
    assertFalse(spaces.allows("WA11", parents));
    assertFalse(spaces.allows("WA12", parents));
    // WA11 is dropped from the roots while its parent WA1 stays.
    assertEquals(List.of("WA1", "WA3"),
        spaces.navigationRoots(List.of("WA1", "WA11", "WA3"), parents));
  }

  @Test
  void exclusionsTakePrecedenceOverIdenticalAllowedRoots() throws Exception {
    AllowedSpaces spaces = new AllowedSpaces("WA1,WA3", "WA1");

    assertEquals(List.of("WA3"), spaces.navigationRoots(List.of("WA1", "WA11", "WA3"), parents));
    assertFalse(spaces.allows("WA1", parents));
    assertFalse(spaces.allows("WA12", parents));
  }

  @Test
  void allowedDescendantCannotOverrideAnExcludedAncestor() throws Exception {
    // WA11 sits under the excluded WA1, so selecting it cannot restore it.
    AllowedSpaces spaces = new AllowedSpaces("WA11", "WA1");

    assertFalse(spaces.allows("WA11", parents));
    assertFalse(spaces.allows("WA12", parents));
    assertEquals(List.of(), spaces.navigationRoots(List.of("WA11", "WA12"), parents));
  }

  @Test
  void exclusionsSupportWhitespaceCaseAndNumericAliases() throws Exception {
    AllowedSpaces spaces = new AllowedSpaces(null, " wa1 , 1 \t WA3 ");

    assertFalse(spaces.allows("WA12", parents));
    assertFalse(spaces.allows("wa3", parents));
    assertTrue(spaces.allows("WA21", parents));
  }

  @Test
  void emptyOrUnknownExclusionsKeepExistingAccessibleBranches() throws Exception {
    for (String excluded : new String[] { null, "", "  ", "WA999" }) {
      // An empty allowed list plus an empty or unknown exclusion keeps every branch allowed.
      AllowedSpaces spaces = new AllowedSpaces("", excluded);

      assertTrue(spaces.allows("WA1", parents));
      assertTrue(spaces.allows("WA12", parents));
    }
  }
}
