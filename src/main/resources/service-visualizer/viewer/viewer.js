/*
 * The service diagram viewer: draws one model of /models/NAME.json as SVG at three levels, with
 * its flows, zoom and pan, a legend and a minimap. In the IDE (ide=1) the controls are the IDE's:
 * it sends svCommand(...) and hears the state through svIdePost; otherwise the page shows its own.
 */
(() => {
  const NS = 'http://www.w3.org/2000/svg'
  const $ = id => document.getElementById(id)
  const q = new URLSearchParams(location.search)
  const ide = q.get('ide') === '1'
  const st = {
    index: [], model: null, level: 1, flow: null, legend: q.get('legend') === '1', map: q.get('map') === '1',
    sort: q.get('sort') || 'name', z: 1, x: 0, y: 0, bounds: null,
  }
  const W = 190, H = 72, GAP = 60, PAD = 28

  async function load(keep) {
    try {
      st.index = await (await fetch('/models/index.json')).json()
      const name = q.get('model') ?? st.index.find(e => e.name)?.name
      if (!name) return fail('No diagrams in this project.')
      const r = await fetch('/models/' + encodeURIComponent(name) + '.json')
      if (!r.ok) return fail(await r.text())
      st.model = await r.json()
      if (st.flow && !st.model.flows.some(f => f.id === st.flow)) st.flow = null
      $('message').hidden = true
      draw(!keep)
    } catch (e) {
      fail(String(e))
    }
  }

  function fail(text) {
    st.model = null
    $('message').textContent = text
    $('message').hidden = false
    $('world').replaceChildren()
  }

  /** The flows in the order of `sort`: dead ones last, except in model order. */
  function flows() {
    const list = [...(st.model?.flows ?? [])]
    if (st.sort === 'name') list.sort((a, b) => a.label.localeCompare(b.label))
    if (st.sort === 'size') list.sort((a, b) => b.steps.length - a.steps.length)
    if (st.sort !== 'model') list.sort((a, b) => a.dead - b.dead)
    return list
  }

  /** What a level shows: the boxes, and for every element id the shown box it lifts to. */
  function scene() {
    const m = st.model
    const ancestor = (id, shown) => {
      for (let cur = id; cur; cur = cur.includes('.') ? cur.slice(0, cur.lastIndexOf('.')) : null) if (shown.has(cur)) return cur
      return null
    }
    let leaves, containers = []
    if (st.level === 1 || !m.groups.length) leaves = [m.service]
    else if (st.level === 2) leaves = m.groups
    else {
      containers = m.groups.filter(g => m.nodes.some(n => n.id.startsWith(g.id + '.')))
      leaves = [...m.groups.filter(g => !containers.includes(g)), ...m.nodes]
    }
    const shown = new Set([...leaves, ...containers, ...m.externals].map(e => e.id))
    const lift = id => ancestor(id, shown)
    return { leaves, containers, lift }
  }

  /** Places the boxes: the service's parts in a grid (details inside their groups), externals in a column to the right. */
  function layout(sc) {
    const boxes = new Map()
    const grid = (items, x0, y0, cols, w, h) => items.forEach((e, i) => boxes.set(e.id,
      { e, x: x0 + (i % cols) * (w + GAP), y: y0 + Math.floor(i / cols) * (h + GAP), w, h }))
    const big = st.level === 1 || !st.model.groups.length
    const plain = sc.leaves.filter(e => !sc.containers.some(c => e.id.startsWith(c.id + '.')))
    let right = 0, bottom = 0
    if (big) { grid(plain, 0, 0, 1, W * 1.4, H * 1.6); right = W * 1.4; bottom = H * 1.6 }
    else {
      const cols = Math.ceil(Math.sqrt(plain.length + sc.containers.length))
      let x = 0, y = 0, rowH = 0, n = 0
      for (const c of sc.containers) {
        const kids = st.model.nodes.filter(k => k.id.startsWith(c.id + '.'))
        const kc = Math.ceil(Math.sqrt(kids.length))
        const w = kc * (W + GAP) - GAP + 2 * PAD, h = Math.ceil(kids.length / kc) * (H + GAP) - GAP + 2 * PAD + 18
        boxes.set(c.id, { e: c, x, y, w, h, container: true })
        grid(kids, x + PAD, y + PAD + 18, kc, W, H)
        rowH = Math.max(rowH, h); right = Math.max(right, x + w); bottom = Math.max(bottom, y + h)
        if (++n % cols) x += w + GAP; else { x = 0; y += rowH + GAP; rowH = 0 }
      }
      grid(plain, x, y, Math.max(1, cols - (n % cols)), W, H)
      for (const b of boxes.values()) { right = Math.max(right, b.x + b.w); bottom = Math.max(bottom, b.y + b.h) }
    }
    const ex = st.model.externals
    const top = (bottom - (ex.length * (H + GAP) - GAP)) / 2
    ex.forEach((e, i) => boxes.set(e.id, { e, x: right + GAP * 2.5, y: Math.max(0, top) + i * (H + GAP), w: W, h: H, external: true }))
    return boxes
  }

  function el(name, attrs = {}, parent) {
    const n = document.createElementNS(NS, name)
    for (const [k, v] of Object.entries(attrs)) n.setAttribute(k, v)
    parent?.appendChild(n)
    return n
  }

  function text(parent, x, y, s, cls, max = 28) {
    const t = el('text', { x, y, class: cls ?? '' }, parent)
    t.textContent = s.length > max ? s.slice(0, max - 1) + '…' : s
    return t
  }

  function shape(g, b) {
    const k = b.e.kind
    if (k === 'database') {
      el('path', { d: `M${b.x},${b.y + 8} a${b.w / 2},8 0 0,0 ${b.w},0 a${b.w / 2},8 0 0,0 ${-b.w},0 v${b.h - 16} a${b.w / 2},8 0 0,0 ${b.w},0 v${16 - b.h}` }, g)
    } else {
      el('rect', { x: b.x, y: b.y, width: b.w, height: b.h, rx: k === 'queue' ? b.h / 2 : k === 'service' ? 12 : 6 }, g)
    }
  }

  /** The point where the line from the box's centre towards (x, y) leaves the box. */
  function edge(b, x, y) {
    const cx = b.x + b.w / 2, cy = b.y + b.h / 2, dx = x - cx, dy = y - cy
    const s = Math.min(Math.abs(b.w / 2 / (dx || 1e-9)), Math.abs(b.h / 2 / (dy || 1e-9)))
    return [cx + dx * s, cy + dy * s]
  }

  function line(g, a, b, bend) {
    const [ax, ay] = edge(a, b.x + b.w / 2, b.y + b.h / 2), [bx, by] = edge(b, a.x + a.w / 2, a.y + a.h / 2)
    const mx = (ax + bx) / 2 - (by - ay) * bend, my = (ay + by) / 2 + (bx - ax) * bend
    el('path', { d: `M${ax},${ay} Q${mx},${my} ${bx},${by}`, 'marker-end': 'url(#arrow)' }, g)
    return [(ax + bx) / 2 - (by - ay) * bend / 2, (ay + by) / 2 + (bx - ax) * bend / 2]
  }

  /** Whether the straight line between two boxes runs through another box. */
  function blocked(boxes, a, b) {
    const [p, q] = [boxes.get(a), boxes.get(b)]
    const others = [...boxes.values()].filter(o => !o.container && o !== p && o !== q)
    for (let t = 0.1; t < 0.9; t += 0.05) {
      const x = p.x + p.w / 2 + (q.x + q.w / 2 - p.x - p.w / 2) * t, y = p.y + p.h / 2 + (q.y + q.h / 2 - p.y - p.h / 2) * t
      if (others.some(o => x > o.x && x < o.x + o.w && y > o.y && y < o.y + o.h)) return true
    }
    return false
  }

  function draw(fit) {
    const m = st.model
    if (!m) return
    const sc = scene(), boxes = layout(sc)
    const world = $('world'), content = el('g', { id: 'content' })
    const flow = st.flow && m.flows.find(f => f.id === st.flow)
    const steps = flow ? flow.steps.map(s => [sc.lift(s.from), sc.lift(s.to), s.label]) : []
    const active = new Set(steps.flat())
    const links = new Map()
    for (const l of m.links) {
      const a = sc.lift(l.from), b = sc.lift(l.to)
      if (!a || !b || a === b || !boxes.has(a) || !boxes.has(b)) continue
      const key = a + '>' + b, old = links.get(key)
      if (old) { if (l.label && !old.labels.includes(l.label)) old.labels.push(l.label) } else links.set(key, { a, b, labels: l.label ? [l.label] : [] })
    }
    for (const b of [...boxes.values()].sort((x, y) => (y.container ? 1 : 0) - (x.container ? 1 : 0))) {
      const e = b.e, entry = e.source?.split(',').map(s => s.trim()).find(Boolean)
      const cls = ['node', e.kind, b.container ? 'container' : '', b.external ? 'external' : '', entry ? 'source' : '',
        flow && !active.has(e.id) && !b.container ? 'dim' : ''].join(' ')
      const g = el('g', { class: cls, 'data-id': e.id }, content)
      el('title', {}, g).textContent = [e.label, e.technology, e.summary, entry ? 'Source: ' + e.source : ''].filter(Boolean).join('\n')
      if (b.container) { el('rect', { x: b.x, y: b.y, width: b.w, height: b.h, rx: 10 }, g); text(g, b.x + b.w / 2, b.y + 18, e.label, 'title', 60); continue }
      shape(g, b)
      text(g, b.x + b.w / 2, b.y + b.h / 2 - (e.summary ? 8 : 2), e.label)
      text(g, b.x + b.w / 2, b.y + b.h / 2 + (e.summary ? 8 : 14), `[${e.technology || e.kind}]`, 'kind')
      if (e.summary) text(g, b.x + b.w / 2, b.y + b.h / 2 + 24, e.summary, 'summary', 32)
      if (entry) g.addEventListener('click', () => window.svIdeOpen && window.svIdeOpen(entry))
    }
    for (const l of links.values()) {
      const ext = boxes.get(l.a).external || boxes.get(l.b).external
      const g = el('g', { class: `link${ext ? ' external' : ''}${flow ? ' dim' : ''}` }, content)
      const [x, y] = line(g, boxes.get(l.a), boxes.get(l.b), blocked(boxes, l.a, l.b) ? 0.3 : 0)
      if (l.labels.length) text(g, x, y - 4, l.labels.join(', '), '', 40)
    }
    const seen = new Map()
    steps.forEach(([a, b, label], i) => {
      if (!a || !b || a === b || !boxes.has(a) || !boxes.has(b)) return
      const n = seen.get(a + b) ?? 0
      seen.set(a + b, n + 1)
      const g = el('g', { class: 'step' }, content)
      g.style.stroke = flow.color
      const [x, y] = line(g, boxes.get(a), boxes.get(b), (blocked(boxes, a, b) ? 0.35 : 0.12) + n * 0.12)
      el('circle', { cx: x, cy: y, r: 10, fill: flow.color }, g)
      text(g, x, y + 4, String(i + 1))
      if (label) text(g, x, y - 14, label, 'label', 40)
    })
    world.replaceChildren(content)
    const bb = content.getBBox()
    st.bounds = { x: bb.x - 40, y: bb.y - 40, w: bb.width + 80, h: bb.height + 80 }
    if (fit) fitView()
    transform()
    controls()
    legend()
    post()
  }

  function fitView() {
    const r = $('diagram').getBoundingClientRect(), b = st.bounds
    st.z = Math.min(1.4, r.width / b.w, r.height / b.h) || 1
    st.x = (r.width - b.w * st.z) / 2 - b.x * st.z
    st.y = (r.height - b.h * st.z) / 2 - b.y * st.z
  }

  function transform() {
    $('world').setAttribute('transform', `translate(${st.x},${st.y}) scale(${st.z})`)
    const map = $('map')
    const hide = !st.map || !st.model || !st.bounds
    map.toggleAttribute('hidden', hide)
    if (hide) return
    const b = st.bounds, r = $('diagram').getBoundingClientRect()
    map.setAttribute('viewBox', `${b.x} ${b.y} ${b.w} ${b.h}`)
    map.replaceChildren()
    el('use', { href: '#content' }, map)
    el('rect', { class: 'view', x: -st.x / st.z, y: -st.y / st.z, width: r.width / st.z, height: r.height / st.z }, map)
  }

  function zoomAt(f, x, y) {
    const r = $('diagram').getBoundingClientRect()
    x ??= r.width / 2; y ??= r.height / 2
    const z = Math.min(8, Math.max(0.05, st.z * f))
    st.x = x - (x - st.x) * z / st.z
    st.y = y - (y - st.y) * z / st.z
    st.z = z
    transform()
  }

  function pan(dx, dy) {
    st.x += dx; st.y += dy
    transform()
  }

  function legend() {
    const box = $('legend')
    box.hidden = !st.legend || !st.model
    if (box.hidden) return
    const m = st.model
    const kinds = [...new Set([m.service, ...m.groups, ...m.nodes].map(e => e.kind))]
    box.replaceChildren()
    const row = (draw, label) => {
      const d = document.createElement('div'), s = el('svg', { width: 44, height: 22 }, d)
      draw(s)
      d.append(label)
      box.append(d)
    }
    for (const k of kinds) row(s => { const g = el('g', { class: 'node ' + k }, s); shape(g, { e: { kind: k }, x: 2, y: 2, w: 40, h: 18 }) }, k)
    if (m.externals.length) row(s => el('rect', { x: 2, y: 2, width: 40, height: 18, rx: 4 }, el('g', { class: 'node external' }, s)), 'external')
    row(s => el('path', { d: 'M2,11 H40', 'marker-end': 'url(#arrow)' }, el('g', { class: 'link' }, s)), 'relation')
    row(s => el('path', { d: 'M2,11 H40', 'marker-end': 'url(#arrow)' }, el('g', { class: 'link external' }, s)), 'relation with an external')
    row(s => { el('circle', { cx: 22, cy: 11, r: 9, fill: '#0ea5e9' }, s) }, 'numbered step of the highlighted flow')
  }

  function state() {
    const m = st.model
    return {
      model: m.name, title: m.title, subtitle: m.subtitle,
      flows: flows().map(f => ({ id: f.id, label: f.label, color: f.color, dead: f.dead, steps: f.steps.length })),
      flow: st.flow, level: st.level, modules: m.modules, legend: st.legend, map: st.map,
    }
  }

  function post() {
    if (st.model && window.svIdePost) window.svIdePost(JSON.stringify(state()))
  }

  function setLevel(n) { st.level = n; draw(true) }
  function setFlow(id) { st.flow = id; draw(false) }

  function step(d) {
    const list = flows()
    if (!list.length) return
    const i = list.findIndex(f => f.id === st.flow)
    setFlow(list[i < 0 ? (d > 0 ? 0 : list.length - 1) : (i + d + list.length) % list.length].id)
  }

  /** The IDE's commands. */
  window.svCommand = c => {
    if (!st.model) return
    switch (c.type) {
      case 'level': return setLevel(c.n)
      case 'flow': return setFlow(c.id)
      case 'step': return step(c.d)
      case 'zoom': zoomAt(c.f); break
      case 'pinch': zoomAt(c.f, c.x, c.y); break
      case 'wheel':
        if (c.touch && !c.ctrl && !c.meta) pan(-c.dx, -c.dy)
        else zoomAt(Math.exp(-c.dy / 300), c.x, c.y)
        break
      case 'legend': st.legend = c.on; legend(); break
      case 'map': st.map = c.on; transform(); break
      case 'sort': st.sort = c.by; controls(); break
    }
    post()
  }

  function controls() {
    if (ide || !st.model) return
    $('bar').hidden = false
    const services = $('service')
    services.replaceChildren(...st.index.map(e => {
      const o = new Option(e.name ? e.title || e.name : `${e.repo}: does not build`, e.name ?? '')
      o.disabled = !e.name
      o.selected = e.name === st.model.name
      return o
    }))
    $('flow').replaceChildren(new Option('No flow', ''), ...flows().map((f, i) =>
      new Option(`${f.dead ? '✕ ' : ''}${f.label}${i < 6 ? `  (${i + 4})` : ''}`, f.id, false, f.id === st.flow)))
    document.querySelectorAll('[data-level]').forEach(b => b.classList.toggle('on', +b.dataset.level === st.level))
    $('level2').textContent = st.model.modules ? 'Modules' : 'Components'
    $('legendOn').checked = st.legend
    $('mapOn').checked = st.map
  }

  $('service').onchange = e => { location.search = '?model=' + encodeURIComponent(e.target.value) }
  $('flow').onchange = e => setFlow(e.target.value || null)
  document.querySelectorAll('[data-level]').forEach(b => b.onclick = () => setLevel(+b.dataset.level))
  $('prev').onclick = () => step(-1)
  $('next').onclick = () => step(1)
  $('zoomIn').onclick = () => zoomAt(1.6)
  $('zoomOut').onclick = () => zoomAt(1 / 1.6)
  $('legendOn').onchange = e => { st.legend = e.target.checked; legend(); post() }
  $('mapOn').onchange = e => { st.map = e.target.checked; transform(); post() }

  document.addEventListener('keydown', e => {
    if (!st.model || e.target.tagName === 'SELECT' || e.ctrlKey || e.metaKey || e.altKey) return
    const k = e.key
    if ('123'.includes(k)) setLevel(+k)
    else if ('456789'.includes(k)) { const f = flows()[+k - 4]; if (f) setFlow(f.id) }
    else if (k === '[' || k === ']') step(k === ']' ? 1 : -1)
    else if (k === '+' || k === '=') zoomAt(1.6)
    else if (k === '-') zoomAt(1 / 1.6)
    else if (k === 'm' || k === 'M') { st.map = !st.map; transform(); controls(); post() }
  })

  const svg = $('diagram')
  let drag = null
  svg.addEventListener('mousedown', e => { drag = [e.clientX, e.clientY]; svg.classList.add('dragging') })
  addEventListener('mousemove', e => {
    if (!drag) return
    pan(e.clientX - drag[0], e.clientY - drag[1])
    drag = [e.clientX, e.clientY]
  })
  addEventListener('mouseup', () => { drag = null; svg.classList.remove('dragging') })
  svg.addEventListener('wheel', e => {
    e.preventDefault()
    const r = svg.getBoundingClientRect()
    if (e.shiftKey) pan(-e.deltaY, 0)
    else zoomAt(Math.exp(-e.deltaY / 300), e.clientX - r.left, e.clientY - r.top)
  }, { passive: false })
  addEventListener('resize', () => transform())
  addEventListener('sv-ide', post)
  addEventListener('sv-reload', () => load(true))
  load(false)
})()
