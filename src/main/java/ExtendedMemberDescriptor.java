/**
 * A member row of ExtendedMemberTable: a RAID group member with its group, device and the group's
 * member capacity, filled in by the table.
 */
public class ExtendedMemberDescriptor extends MemberDescriptor {
  /**
   * Stays "N/A" until the table fills it in.
   */
  public String device = "N/A";

  ExtendedMemberDescriptor() {
    super("");
  }

  /**
   * The same member: same RAID group and member number.
   */
  public boolean same(ExtendedMemberDescriptor other) {
    // Null gives false. Device and capacity are not compared.
    return other != null && raidGroup.equals(other.raidGroup) && member.equals(other.member);
  }
}
