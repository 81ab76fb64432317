/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.psi.util

import com.intellij.psi.PsiClass

object InheritanceUtil {
    /** Whether [base] is the class or one of its supertypes, followed through the project's sources. */
    @JvmStatic
    fun isInheritor(cls: PsiClass, base: String): Boolean = isInheritor(cls, base, HashSet())

    private fun isInheritor(cls: PsiClass, base: String, seen: MutableSet<String>): Boolean {
        if (cls.qualifiedName == base) return true
        if (!seen.add(cls.qualifiedName.orEmpty())) return false
        val file = cls.javaFile
        return cls.supers.any { s ->
            file.names(s.substringBefore('<'), base) ||
                file.sources.find(file.qualify(s))?.let { isInheritor(it, base, seen) } == true
        }
    }
}
