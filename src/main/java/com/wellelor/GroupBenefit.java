package com.wellelor;

/**
 * The group benefit a patient joined with a group code: its name and description, the server id
 * of the benefit, the discount it gives in percent and how much of the DermTech test it covers.
 */
public class GroupBenefit {
    private String name;
    private String description;
    private String benefitId;
    private int discountPercentage;
    private int dermtechTestCoverage;

    public GroupBenefit(String name, String description, String benefitId, int discountPercentage, int dermtechTestCoverage) {
        this.name = name;
        this.description = description;
        this.benefitId = benefitId;
        this.discountPercentage = discountPercentage;
        this.dermtechTestCoverage = dermtechTestCoverage;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The description, as it is stored in the group_details column.
     */
    public String getDetails() {
        return getDescription();
    }

    public String getBenefitId() {
        return benefitId;
    }

    public int getDiscountPercentage() {
        return discountPercentage;
    }

    public int getDermtechTestCoverage() {
        return dermtechTestCoverage;
    }
}
