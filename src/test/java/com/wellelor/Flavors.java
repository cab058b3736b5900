package com.wellelor;

/** JUnit categories: a test marked with one runs against that app's resources (pom: surefire executions). */
public interface Flavors {
    interface Patient {}
    interface DermTech {}
    interface SkinApp {}
}
