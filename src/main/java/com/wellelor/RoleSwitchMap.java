package com.wellelor;

/**
 * Has no members. It is package-private, so only com.wellelor can refer to it.
 */
class RoleSwitchMap
{
}
