/*
 * Converts the LikeC4 files of each repo into the JSON models that the viewer and Code Check read:
 *   node convert.mjs REPO1 DIR1 [REPO2 DIR2 ...]
 * prints { index, models } on stdout. A repo whose files do not build gets an index entry with its
 * errors; only a run that cannot start at all exits non-zero. The files are parsed by likec4 itself.
 */
import { LikeC4 } from 'likec4'

/** Flow colours by position, for flows without a colour of their own. */
const PALETTE = ['#0ea5e9', '#f97316', '#22c55e', '#a855f7', '#ef4444', '#eab308', '#14b8a6', '#ec4899']

const args = process.argv.slice(2)
if (args.length === 0 || args.length % 2) {
  console.error('usage: node convert.mjs REPO DIR [REPO DIR ...]')
  process.exit(2)
}

const out = { index: [], models: {} }
for (let i = 0; i < args.length; i += 2) {
  const [repo, dir] = [args[i], args[i + 1]]
  let likec4
  try {
    likec4 = await LikeC4.fromWorkspace(dir, { printErrors: false, logger: false })
    const errors = likec4.getErrors()
    if (errors.length) {
      const error = errors.map(e => `${e.sourceFsPath}:${e.line + 1}: ${e.message.split('\n')[0]}`).join('\n')
      out.index.push({ repo, error })
      continue
    }
    for (const model of convert(repo, await likec4.computedModel())) {
      out.index.push({ name: model.name, repo, title: model.title })
      out.models[model.name] = model
    }
  } catch (e) {
    out.index.push({ repo, error: `${dir}: ${e?.message ?? e}` })
  } finally {
    await likec4?.dispose().catch(() => {})
  }
}
process.stdout.write(JSON.stringify(out), () => process.exit(0))

/** One model per element of kind `service`. */
function convert(repo, model) {
  const elements = [...model.elements()]
  const byId = new Map(elements.map(e => [e.id, e]))
  const relations = [...model.relationships()]
  const tagColors = model.specification.tags ?? {}
  const views = [...model.views()].filter(v => v.$view._type === 'dynamic')
  return elements.filter(e => e.kind === 'service').map(service => {
    const within = id => id === service.id || id.startsWith(service.id + '.')
    const inside = elements.filter(e => e.id !== service.id && within(e.id))
    const groups = inside.filter(e => parentOf(e.id) === service.id)
    const links = relations.filter(r => within(endOf(r, 'source')) || within(endOf(r, 'target')))
    const externalIds = new Set(links.flatMap(r => [endOf(r, 'source'), endOf(r, 'target')]).filter(id => !within(id)))
    const flows = views.filter(v => v.$view.edges.some(s => within(s.source) || within(s.target)))
    return {
      name: service.id,
      repo,
      title: service.title,
      subtitle: text(service.$element.summary) || service.technology || '',
      modules: groups.length > 0 && groups.every(g => g.kind === 'module'),
      service: element(service),
      groups: groups.map(element),
      nodes: inside.filter(e => parentOf(e.id) !== service.id).map(element),
      externals: [...externalIds].filter(id => byId.has(id)).map(id => element(byId.get(id))),
      links: links.map(r => ({
        from: endOf(r, 'source'),
        to: endOf(r, 'target'),
        label: r.$relationship.title ?? '',
        description: text(r.$relationship.description),
        technology: r.$relationship.technology ?? '',
        kind: r.$relationship.kind ?? '',
      })),
      flows: flows.map((v, i) => {
        const tags = v.$view.tags ?? []
        const own = tags.map(t => tagColors[t]?.color).find(c => typeof c === 'string' && c.startsWith('#'))
        return {
          id: v.id,
          label: v.$view.title || v.id,
          color: own ?? PALETTE[i % PALETTE.length],
          dead: tags.includes('unused'),
          steps: v.$view.edges.map(s => ({ from: s.source, to: s.target, label: s.label ?? '' })),
        }
      }),
    }
  })
}

function element(e) {
  const $e = e.$element
  const meta = $e.metadata ?? {}
  return {
    id: e.id,
    kind: e.kind,
    label: e.title,
    parent: parentOf(e.id),
    summary: text($e.summary),
    description: text($e.description),
    technology: $e.technology ?? '',
    source: list(meta.source).join(', '),
    details: list(meta.details),
    ops: list(meta.ops),
  }
}

function parentOf(id) {
  return id.includes('.') ? id.slice(0, id.lastIndexOf('.')) : null
}

function endOf(relation, end) {
  return relation.$relationship[end].model
}

function text(t) {
  return typeof t === 'string' ? t : t?.txt ?? t?.md ?? ''
}

function list(v) {
  return v == null ? [] : Array.isArray(v) ? v.map(String) : [String(v)]
}
