/*
 * Scans Java sources under a root directory and turns each top-level class that shows Spring-style
 * signs of incoming or outgoing traffic into a CodeUnit with roles and, for controllers, HTTP
 * endpoints. collect walks the files in path order and hands each class to unit, which reads roles
 * from annotations, supertypes and imports. Only classes that gain HTTP_IN go on to endpoints,
 * which combines class-level and method-level mapping paths through paths, values, constant and
 * join. The companion lists fix which qualified names count for each role.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.ide.highlighter.JavaFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiAnnotationMemberValue
import com.intellij.psi.PsiArrayInitializerMemberValue
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScopesCore
import com.intellij.psi.util.InheritanceUtil

/**
 * Extracts application roles and REST endpoints from Java classes in the project's
 * non-test source content.
 */
class JavaCodeFacts : CodeFactsProvider {
    /**
     * Files outside source content or inside test sources are dropped, and sorting by path keeps
     * the output order stable between runs. Only top-level classes of each file are passed on,
     * since unit handles nested classes itself.
     */
    override fun collect(project: Project, root: VirtualFile): List<CodeUnit> {
        val index = ProjectFileIndex.getInstance(project); val psi = PsiManager.getInstance(project)
        return FileTypeIndex.getFiles(
            JavaFileType.INSTANCE, GlobalSearchScopesCore.directoryScope(project, root, true)
        ).filter { index.isInSourceContent(it) && !index.isInTestSourceContent(it) }
            .sortedBy { it.path }
            .mapNotNull { psi.findFile(it) as? PsiJavaFile }
            .flatMap { f -> f.classes.mapNotNull { unit(project, f, it) } }
    }

    private fun unit(project: Project, file: PsiJavaFile, cls: PsiClass): CodeUnit? {
        // Import names are compared exactly against the sets below, so an on-demand import such as
        // a package with a star yields only the package name and never matches.
        val imports = file.importList?.allImportStatements.orEmpty().mapNotNull { it.importReference?.qualifiedName }.toSet()
        // The class and all of its nested classes contribute roles.
        val all = listOf(cls) + cls.allInnerClasses
        val methods = all.flatMap { it.methods.toList() }; val roles = mutableSetOf<Role>()

        // Inheritance checks below by qualified name follow the whole supertype chain, not only
        // direct parents.
        if (all.any { c -> CONTROLLERS.any { c.hasAnnotation(it) } }) roles += Role.HTTP_IN
        if (all.any { c -> LISTENERS.any { InheritanceUtil.isInheritor(c, it) } } || methods.any { m -> JMS_LISTENER.any { m.hasAnnotation(it) } })
            roles += Role.JMS_IN
        if (all.any { InheritanceUtil.isInheritor(it, SCHEDULING_CONFIGURER) } || methods.any { it.hasAnnotation(SCHEDULED) })
            roles += Role.SCHEDULE
        if (all.any { c -> HTTP_INTERFACES.any { c.hasAnnotation(it) } }) roles += Role.HTTP_OUT
        if (all.any { InheritanceUtil.isInheritor(it, SPRING_DATA_REPOSITORY) }) roles += Role.SQL
        // Imports of configuration classes are not counted as outgoing dependencies.
        if (!cls.hasAnnotation(CONFIGURATION)) {
            if (imports.any { it in JMS_SENDERS }) roles += Role.JMS_OUT
            // HTTP_OUT may already be set from a client interface annotation; roles is a set, so
            // adding it twice has no effect.
            if (imports.any { it in HTTP_CLIENTS }) roles += Role.HTTP_OUT
            if (imports.any { it in DATABASE }) roles += Role.SQL
        }
        // Returning null drops classes with no detected role, which is why collect uses
        // mapNotNull.
        if (roles.isEmpty()) return null
        // Endpoints are read from the outer class's own methods only, although nested classes
        // counted toward roles.
        val endpoints = if (Role.HTTP_IN in roles) endpoints(project, cls) else emptyList()
        return CodeUnit(
            cls.qualifiedName ?: cls.name.orEmpty(), file.virtualFile,
            cls.nameIdentifier?.textOffset ?: cls.textOffset, roles, endpoints
        )
    }

    private fun endpoints(project: Project, cls: PsiClass): List<Endpoint> {
        // A single empty base when the class has no resolvable RequestMapping path keeps the cross
        // product below from becoming empty. Example: base "/api" and "/v1" with GetMapping paths
        // "a" and "b" gives four GET endpoints.
        val base = cls.getAnnotation(REQUEST_MAPPING)?.let { paths(project, it).takeIf(List<String>::isNotEmpty) } ?: listOf("")
        val result = cls.methods.flatMap { m ->
            val (a, own) = MAPPINGS.firstNotNullOfOrNull { (fqn, method) -> m.getAnnotation(fqn)?.let { it to method } } ?: return@flatMap emptyList()
            // @RequestMapping without a fixed verb: take the verbs from the "method" attribute, else ANY.
            val methods = own?.let(::listOf) ?: a.findAttributeValue("method")?.text?.split(',')
                ?.map { it.substringAfterLast('.').trim('{', '}', ' ') }?.filter(String::isNotEmpty)?.ifEmpty { null } ?: listOf("ANY")
            val subs = paths(project, a).ifEmpty { listOf("") }
            // Each endpoint points at the method's name, or at the method start when there is no
            // name identifier.
            base.flatMap { b -> subs.flatMap { s -> methods.map { v -> Endpoint(v, join(b, s), m.nameIdentifier?.textOffset ?: m.textOffset) } } }
        }
        // The first endpoint for each verb and path pair is kept, so repeated mappings collapse
        // into one.
        return result.distinctBy { it.method to it.path }
    }

    private fun paths(project: Project, a: PsiAnnotation): List<String> {
        // Only declared attributes are read, value before path, so an annotation without either
        // gives an empty list and callers substitute an empty path.
        val v = a.findDeclaredAttributeValue("value") ?: a.findDeclaredAttributeValue("path") ?: return emptyList()
        // Elements that do not evaluate to a string constant are skipped without notice.
        return values(v).mapNotNull { constant(project, it) }
    }

    private fun values(v: PsiAnnotationMemberValue): List<PsiAnnotationMemberValue> =
        if (v is PsiArrayInitializerMemberValue) v.initializers.toList() else listOf(v)

    private fun constant(project: Project, v: PsiAnnotationMemberValue): String? {
        val e = v as? PsiExpression ?: return null
        // Literals, concatenations and references to constant fields are folded to their value;
        // any non-string result becomes null.
        return JavaPsiFacade.getInstance(project).constantEvaluationHelper.computeConstantExpression(e) as? String
    }

    /**
     * Example: "/api/" and "users" trim to "api" and "users", join to "api/users" and become
     * "/api/users". "/api" with "" gives "api/", which ends as "/api". Two empty parts give "/".
     */
    private fun join(a: String, b: String) =
        listOf(a, b).joinToString("/") { it.trim('/') }.let { "/${it.trim('/')}" }.let { if (it == "/") "/" else it }

    /**
     * Finds an annotation by qualified name on the modifier list, or null when there is no
     * modifier list or no match.
     */
    private fun PsiModifierListOwner.getAnnotation(fqn: String): PsiAnnotation? = modifierList?.findAnnotation(fqn)

    private companion object {
        const val CONFIGURATION = "org.springframework.context.annotation.Configuration"
        const val REQUEST_MAPPING = "org.springframework.web.bind.annotation.RequestMapping"
        const val SCHEDULED = "org.springframework.scheduling.annotation.Scheduled"
        const val SCHEDULING_CONFIGURER = "org.springframework.scheduling.annotation.SchedulingConfigurer"
        const val SPRING_DATA_REPOSITORY = "org.springframework.data.repository.Repository"
        val CONTROLLERS = listOf(
            "org.springframework.web.bind.annotation.RestController",
            "org.springframework.stereotype.Controller"
        )
        val LISTENERS = listOf(
            "jakarta.jms.MessageListener", "javax.jms.MessageListener",
            "org.springframework.jms.listener.SessionAwareMessageListener"
        )
        val JMS_LISTENER = listOf("org.springframework.jms.annotation.JmsListener")
        val HTTP_INTERFACES = listOf(
            "org.springframework.cloud.openfeign.FeignClient",
            "org.springframework.web.service.annotation.HttpExchange"
        )
        val JMS_SENDERS = setOf(
            "org.springframework.jms.core.JmsTemplate",
            "org.springframework.jms.core.JmsMessagingTemplate",
            "org.springframework.jms.core.JmsOperations",
            "org.springframework.jms.core.JmsClient"
        )
        val HTTP_CLIENTS = setOf(
            "org.springframework.web.client.RestClient", "org.springframework.web.client.RestTemplate",
            "org.springframework.web.reactive.function.client.WebClient",
            "java.net.http.HttpClient", "okhttp3.OkHttpClient"
        )
        val DATABASE = setOf(
            "org.springframework.jdbc.core.JdbcTemplate",
            "org.springframework.jdbc.core.simple.JdbcClient",
            "org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate",
            "jakarta.persistence.EntityManager", "javax.persistence.EntityManager",
            "org.jooq.DSLContext"
        )
        // A null verb marks RequestMapping, whose verb comes from its method attribute, and it
        // sits last so that the specific mappings are checked first.
        val MAPPINGS = listOf(
            "org.springframework.web.bind.annotation.GetMapping" to "GET",
            "org.springframework.web.bind.annotation.PostMapping" to "POST",
            "org.springframework.web.bind.annotation.PutMapping" to "PUT",
            "org.springframework.web.bind.annotation.DeleteMapping" to "DELETE",
            "org.springframework.web.bind.annotation.PatchMapping" to "PATCH",
            REQUEST_MAPPING to null
        )
    }
}
