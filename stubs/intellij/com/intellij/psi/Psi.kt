/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. Java PSI parsed by JavaParser. */
package com.intellij.psi

import com.github.javaparser.JavaParser
import com.github.javaparser.ParserConfiguration
import com.github.javaparser.ast.CompilationUnit
import com.github.javaparser.ast.Node
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration
import com.github.javaparser.ast.body.EnumDeclaration
import com.github.javaparser.ast.body.FieldDeclaration
import com.github.javaparser.ast.body.MethodDeclaration
import com.github.javaparser.ast.body.RecordDeclaration
import com.github.javaparser.ast.body.TypeDeclaration
import com.github.javaparser.ast.expr.AnnotationExpr
import com.github.javaparser.ast.expr.ArrayInitializerExpr
import com.github.javaparser.ast.expr.BinaryExpr
import com.github.javaparser.ast.expr.CharLiteralExpr
import com.github.javaparser.ast.expr.EnclosedExpr
import com.github.javaparser.ast.expr.Expression
import com.github.javaparser.ast.expr.FieldAccessExpr
import com.github.javaparser.ast.expr.IntegerLiteralExpr
import com.github.javaparser.ast.expr.LongLiteralExpr
import com.github.javaparser.ast.expr.NameExpr
import com.github.javaparser.ast.expr.NormalAnnotationExpr
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr
import com.github.javaparser.ast.expr.StringLiteralExpr
import com.github.javaparser.ast.expr.TextBlockLiteralExpr
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations
import com.github.javaparser.ast.type.ClassOrInterfaceType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.optionals.getOrNull

/** A piece of a parsed file: its offset and its source text. */
abstract class PsiElement internal constructor(internal val file: PsiJavaFile?, internal val node: Node?) {
    val textOffset: Int get() = file?.offset(node) ?: 0
    val text: String get() = file?.text(node) ?: ""
}

/**
 * Plain files and folders have empty text and offset 0 in this stub, while in the IntelliJ
 * Platform a file's text is its content.
 */
open class PsiFile internal constructor(val virtualFile: VirtualFile) : PsiElement(null, null)

class PsiDirectory internal constructor(val virtualFile: VirtualFile) : PsiElement(null, null)

class PsiIdentifier internal constructor(file: PsiJavaFile, node: Node) : PsiElement(file, node)

class PsiJavaCodeReferenceElement internal constructor(val qualifiedName: String)

class PsiImportStatementBase internal constructor(val importReference: PsiJavaCodeReferenceElement?)

class PsiImportList internal constructor(val allImportStatements: Array<PsiImportStatementBase>)

/** A .java file; the names in it resolve through its imports, its package and java.lang. */
class PsiJavaFile internal constructor(virtualFile: VirtualFile, internal val unit: CompilationUnit,
                                       private val source: String, internal val sources: JavaSources) : PsiFile(virtualFile) {
    private val lineStarts = listOf(0) + source.indices.filter { source[it] == '\n' }.map { it + 1 }
    val packageName: String = unit.packageDeclaration.getOrNull()?.nameAsString ?: ""
    val classes: Array<PsiClass> = unit.types.map { PsiClass(this, it, null) }.toTypedArray()
    /**
     * Static imports are left out of this list, while the platform's import list also holds the
     * file's static import statements.
     */
    val importList = PsiImportList(unit.imports.filter { !it.isStatic }.map {
        PsiImportStatementBase(PsiJavaCodeReferenceElement(it.nameAsString))
    }.toTypedArray())

    internal fun offset(node: Node?): Int =
        node?.begin?.getOrNull()?.let { lineStarts.getOrElse(it.line - 1) { 0 } + it.column - 1 } ?: 0

    internal fun text(node: Node?): String {
        val r = node?.range?.getOrNull() ?: return ""
        val end = lineStarts.getOrElse(r.end.line - 1) { 0 } + r.end.column
        return source.substring(offset(node), end.coerceAtMost(source.length))
    }

    /** Whether [name], as written in this file, names the class [fqn]. */
    internal fun names(name: String, fqn: String): Boolean {
        if ('.' in name) return name == fqn || qualify(name) == fqn
        return resolve(name)?.let { it == fqn }
            ?: (fqn.substringAfterLast('.') == name && fqn.substringBeforeLast('.', "") in onDemand())
    }

    /** The class that a simple name means, if an import or the file's package names it. */
    internal fun resolve(name: String): String? =
        unit.imports.firstOrNull { !it.isStatic && !it.isAsterisk && it.name.identifier == name }?.nameAsString
            ?: classes.firstOrNull { it.name == name }?.qualifiedName
            ?: listOf(packageName).plus(onDemand()).map { if (it.isEmpty()) name else "$it.$name" }.firstOrNull { sources.find(it) != null }

    /** [name] as written, made qualified where its first segment resolves; otherwise the name itself. */
    internal fun qualify(name: String): String =
        resolve(name.substringBefore('.'))?.let { it + name.removePrefix(name.substringBefore('.')) } ?: name

    private fun onDemand() = unit.imports.filter { it.isAsterisk && !it.isStatic }.map { it.nameAsString } + "java.lang"
}

interface PsiModifierListOwner {
    val modifierList: PsiModifierList?
    fun hasAnnotation(fqn: String) = modifierList?.findAnnotation(fqn) != null
}

class PsiModifierList internal constructor(private val file: PsiJavaFile, private val node: NodeWithAnnotations<*>) {
    fun findAnnotation(fqn: String): PsiAnnotation? =
        node.annotations.firstOrNull { file.names(it.nameAsString, fqn) }?.let { PsiAnnotation(file, it) }
}

class PsiClass internal constructor(file: PsiJavaFile, internal val decl: TypeDeclaration<*>, private val outer: PsiClass?) :
    PsiElement(file, decl), PsiModifierListOwner {
    val javaFile: PsiJavaFile get() = file!!
    val name: String? get() = decl.nameAsString
    val qualifiedName: String?
        get() = outer?.qualifiedName?.let { "$it.$name" } ?: listOf(javaFile.packageName, name).filter { !it.isNullOrEmpty() }.joinToString(".")
    val nameIdentifier: PsiIdentifier get() = PsiIdentifier(javaFile, decl.name)
    override val modifierList get() = PsiModifierList(javaFile, decl)
    /**
     * Only methods are listed here, not constructors, which the platform's PsiClass.getMethods
     * includes.
     */
    val methods: Array<PsiMethod> get() = decl.methods.map { PsiMethod(javaFile, it) }.toTypedArray()
    /**
     * The allInnerClasses below gathers nested classes from this declaration alone, while the
     * platform's getAllInnerClasses also takes those of the superclasses.
     */
    val innerClasses: List<PsiClass> get() = decl.members.filterIsInstance<TypeDeclaration<*>>().map { PsiClass(javaFile, it, this) }
    /** The nested classes at every depth. */
    val allInnerClasses: Array<PsiClass> get() = innerClasses.flatMap { listOf(it) + it.allInnerClasses }.toTypedArray()

    /** The names of the direct supertypes, as written. */
    internal val supers: List<String>
        get() = when (decl) {
            is ClassOrInterfaceDeclaration -> decl.extendedTypes + decl.implementedTypes
            is EnumDeclaration -> decl.implementedTypes
            is RecordDeclaration -> decl.implementedTypes
            else -> emptyList<ClassOrInterfaceType>()
        }.map { it.nameWithScope }

    internal fun field(name: String): Expression? = decl.members.filterIsInstance<FieldDeclaration>()
        .flatMap { it.variables }.firstOrNull { it.nameAsString == name }?.initializer?.getOrNull()

    /**
     * Classes are equal here when their qualified names match, so two parses of one file compare
     * equal; platform PSI elements compare by identity.
     */
    override fun equals(other: Any?) = other is PsiClass && other.qualifiedName == qualifiedName
    override fun hashCode() = qualifiedName.hashCode()
}

class PsiMethod internal constructor(file: PsiJavaFile, private val decl: MethodDeclaration) : PsiElement(file, decl), PsiModifierListOwner {
    val nameIdentifier: PsiIdentifier get() = PsiIdentifier(file!!, decl.name)
    override val modifierList get() = PsiModifierList(file!!, decl)
}

interface PsiAnnotationMemberValue {
    val text: String
}

open class PsiExpression internal constructor(file: PsiJavaFile, internal val expr: Expression) : PsiElement(file, expr), PsiAnnotationMemberValue

class PsiArrayInitializerMemberValue internal constructor(file: PsiJavaFile, expr: ArrayInitializerExpr) : PsiElement(file, expr), PsiAnnotationMemberValue {
    val initializers: Array<PsiAnnotationMemberValue> = expr.values.map { value(file, it) }.toTypedArray()
}

private fun value(file: PsiJavaFile, e: Expression): PsiAnnotationMemberValue =
    if (e is ArrayInitializerExpr) PsiArrayInitializerMemberValue(file, e) else PsiExpression(file, e)

class PsiAnnotation internal constructor(file: PsiJavaFile, private val expr: AnnotationExpr) : PsiElement(file, expr) {
    /** The value written for the attribute; a single value is the attribute "value". */
    fun findDeclaredAttributeValue(name: String): PsiAnnotationMemberValue? = when (expr) {
        is SingleMemberAnnotationExpr -> expr.memberValue.takeIf { name == "value" }
        is NormalAnnotationExpr -> expr.pairs.firstOrNull { it.nameAsString == name }?.value
        else -> null
    }?.let { value(file!!, it) }

    /** The host knows no annotation's defaults: the same as the declared value. */
    fun findAttributeValue(name: String) = findDeclaredAttributeValue(name)
}

/** The Java classes of a project's source roots, parsed once per file version. */
class JavaSources internal constructor(private val project: Project) {
    private val byName: Map<String, PsiClass> by lazy {
        project.sourceRoots.plus(project.testRoots).flatMap { root ->
            val files = mutableListOf<VirtualFile>()
            VfsUtilCore.iterateChildrenRecursively(root, null) { if (it.extension == "java") files += it; true }
            files.mapNotNull { parse(it, this) }
        }.flatMap { f -> f.classes.flatMap { listOf(it) + it.allInnerClasses } }.associateBy { it.qualifiedName.orEmpty() }
    }

    fun find(fqn: String): PsiClass? = byName[fqn]

    companion object {
        private val PARSER = ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)
        private val cache = ConcurrentHashMap<String, Pair<Long, Pair<CompilationUnit, String>>>()
        private val latest = WeakHashMap<Project, JavaSources>()

        internal fun fresh(project: Project) = JavaSources(project).also { synchronized(latest) { latest[project] = it } }
        internal fun of(project: Project) = synchronized(latest) { latest[project] } ?: fresh(project)

        internal fun parse(file: VirtualFile, sources: JavaSources): PsiJavaFile? {
            val stamp = java.nio.file.Files.getLastModifiedTime(file.toNioPath()).toMillis() * 31 + file.length
            val (unit, text) = cache[file.path]?.takeIf { it.first == stamp }?.second ?: run {
                val text = VfsUtilCore.loadText(file)
                val unit = JavaParser(PARSER).parse(text).result.getOrNull() ?: return null
                (unit to text).also { cache[file.path] = stamp to it }
            }
            return PsiJavaFile(file, unit, text, sources)
        }
    }
}

class PsiManager private constructor(private val sources: JavaSources) {
    /**
     * A .java file that JavaParser cannot parse gives null here, whereas the platform still
     * returns a PsiJavaFile that holds error elements.
     */
    fun findFile(file: VirtualFile): PsiFile? = if (file.extension == "java") JavaSources.parse(file, sources) else PsiFile(file)
    fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectory(file) else null

    companion object {
        /**
         * Each call builds a new manager with new JavaSources, which scans the source roots again
         * on its first lookup; the platform returns one service per project.
         */
        @JvmStatic fun getInstance(project: Project) = PsiManager(JavaSources.fresh(project))
    }
}

/** Folds literals, concatenations and static final constants of the project's sources. */
class PsiConstantEvaluationHelper internal constructor() {
    fun computeConstantExpression(e: PsiExpression): Any? = eval(e.file!!, e.expr, 0)

    private fun eval(file: PsiJavaFile, e: Expression, depth: Int): Any? {
        if (depth > 20) return null
        return when (e) {
            is StringLiteralExpr -> e.asString()
            is TextBlockLiteralExpr -> e.asString()
            is CharLiteralExpr -> e.asChar()
            is IntegerLiteralExpr -> e.asNumber()
            is LongLiteralExpr -> e.asNumber()
            is EnclosedExpr -> eval(file, e.inner, depth + 1)
            is BinaryExpr -> if (e.operator != BinaryExpr.Operator.PLUS) null else {
                val l = eval(file, e.left, depth + 1) ?: return null
                val r = eval(file, e.right, depth + 1) ?: return null
                // Only concatenations with a String operand fold here, so 1 + 2 gives null; the
                // platform's helper also folds numeric arithmetic and the other operators.
                if (l is String || r is String) "$l$r" else null
            }
            is NameExpr -> constant(file, enclosing(file, e), e.nameAsString, depth)
            is FieldAccessExpr -> {
                val cls = file.sources.find(file.qualify(e.scope.toString()))
                cls?.let { c -> c.field(e.nameAsString)?.let { eval(c.javaFile, it, depth + 1) } }
            }
            else -> null
        }
    }

    /** The classes around the expression, innermost first. */
    private fun enclosing(file: PsiJavaFile, e: Node): List<PsiClass> {
        val decls = generateSequence(e.parentNode.getOrNull()) { it.parentNode.getOrNull() }.filterIsInstance<TypeDeclaration<*>>().toList()
        val classes = file.classes.flatMap { listOf(it) + it.allInnerClasses }
        return decls.mapNotNull { d -> classes.firstOrNull { it.decl === d } }
    }

    private fun constant(file: PsiJavaFile, classes: List<PsiClass>, name: String, depth: Int): Any? {
        for (c in classes) {
            c.field(name)?.let { return eval(file, it, depth + 1) }
            // Constants of the supertypes in the project's sources.
            for (s in c.supers) file.sources.find(file.qualify(s))?.let { sup -> constant(sup.javaFile, listOf(sup), name, depth + 1)?.let { return it } }
        }
        val static = file.unit.imports.firstOrNull { it.isStatic && (it.isAsterisk || it.name.identifier == name) } ?: return null
        val owner = if (static.isAsterisk) static.nameAsString else static.name.qualifier.getOrNull()?.asString() ?: return null
        return file.sources.find(owner)?.let { c -> c.field(name)?.let { eval(c.javaFile, it, depth + 1) } }
    }
}

class JavaPsiFacade private constructor() {
    val constantEvaluationHelper = PsiConstantEvaluationHelper()

    companion object {
        private val instance = JavaPsiFacade()

        // One facade serves every project in this stub, unlike the platform, which keeps one per
        // project.
        @JvmStatic fun getInstance(project: Project) = instance
    }
}
