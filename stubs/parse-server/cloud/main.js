// Cloud code: the functions the app calls with ParseCloud.callFunctionInBackground.
const mail = require('../mail');

const ORDER_MADE = 1; // FMOrder.ORDER_MADE
const ORDER_CANCELLED = 3; // FMOrder.ORDER_CANCELLED
const master = { useMasterKey: true };

async function getOrder(orderId) {
  const query = new Parse.Query('Order');
  query.include('customer');
  query.include('vendor');
  try {
    return await query.get(orderId, master);
  } catch (e) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `Order ${orderId} not found`);
  }
}

function emailOf(user) {
  return user && (user.get('contactEmail') || user.get('email'));
}

async function nextOrderNo() {
  const query = new Parse.Query('Order');
  query.exists('orderNo');
  query.descending('orderNo');
  const last = await query.first(master);
  return last ? last.get('orderNo') + 1 : 1000;
}

// reserve (pay at pickup) and order (charged by card): the order is made and numbered, and
// the customer and the vendor get it by mail.
async function makeOrder(params, charge) {
  const order = await getOrder(params.orderId);
  order.set('orderStatus', ORDER_MADE);
  order.set('orderNo', await nextOrderNo());
  await order.save(null, master);
  const subject = `${params.vendorCompany}: order ${order.get('orderNo')}`;
  let text = `${params.itemDesc}\nTotal: ${(params.amount / 100).toFixed(2)}\nNote: ${params.note}\n\n${params.name}\n${params.contactInfo}`;
  if (charge) {
    text += `\n\nCharged ${params.amount} cents to ${params.customerId}`;
  }
  await mail.sendMail({ to: params.email, subject, text });
  await mail.sendMail({ to: params.vendorEmail, subject, text });
  return 'Success';
}

Parse.Cloud.define('reserve', (request) => makeOrder(request.params, false));

Parse.Cloud.define('order', (request) => makeOrder(request.params, true));

async function mailBoth(order, subject) {
  const text = `${subject}: order ${order.get('orderNo')} of ${order.get('customer').get('email')} from ${order.get('vendor').get('company')}`;
  await mail.sendMail({ to: emailOf(order.get('vendor')), subject, text });
  await mail.sendMail({ to: emailOf(order.get('customer')), subject, text });
}

// The app has already cancelled the order and saved its RequestRefund.
Parse.Cloud.define('requestRefund', async (request) => {
  await mailBoth(await getOrder(request.params.orderId), 'Refund requested');
  return 'Success';
});

Parse.Cloud.define('cancelReservation', async (request) => {
  const order = await getOrder(request.params.orderId);
  order.set('orderStatus', ORDER_CANCELLED);
  await order.save(null, master);
  await mailBoth(order, 'Reservation cancelled');
  return 'Success';
});

// FMReservationDetailActivity's reservation of one product.
Parse.Cloud.define('reservation', async (request) => {
  const p = request.params;
  await mail.sendMail({
    to: p.vendorEmail,
    subject: `Reservation of ${p.productName}`,
    text: `${p.userName} (${p.userEmail}) reserves ${p.quantity} ${p.productUnit} of ${p.productName} at ${p.productUnitPrice}, total ${p.totalPrice}.\nNote: ${p.note}`,
  });
  return 'Success';
});

// Installations of the app's devices register no push token here, so each push query names
// deviceToken itself (parse-server otherwise sends only to installations with one).
function installations() {
  const query = new Parse.Query(Parse.Installation);
  query.notEqualTo('deviceToken', '');
  return query;
}

Parse.Cloud.define('sendPushToMarket', async (request) => {
  const where = installations();
  where.containedIn('channels', [request.params.marketId]);
  await Parse.Push.send({ where, data: { alert: request.params.message } }, master);
  return 'Success';
});

// radius in kilometres around the sender's location (the user's geoPoint).
Parse.Cloud.define('sendPushToNeighbors', async (request) => {
  const sender = request.params.sender;
  const user = await new Parse.Query(Parse.User).get(sender.objectId || sender.id, master);
  const where = installations();
  where.withinKilometers('geoPoint', user.get('geoPoint'), request.params.radius);
  await Parse.Push.send({ where, data: { alert: request.params.message } }, master);
  return 'Success';
});

// Hosted Parse (MongoDB) keeps a query's own order beside whereWithin (a $nearSphere with
// $maxDistance); parse-server's Postgres adapter orders such a query by distance instead. Where
// the app orders a geo query itself, the same circle is asked for without the distance order.
function keepOwnOrder(request) {
  const query = request.query;
  if (!query._order || query._order.length === 0) {
    return;
  }
  for (const key of Object.keys(query._where)) {
    const condition = query._where[key];
    if (condition && condition.$nearSphere && condition.$maxDistance !== undefined) {
      query._where[key] = { $geoWithin: { $centerSphere: [condition.$nearSphere, condition.$maxDistance] } };
    }
  }
}
Parse.Cloud.beforeFind('Featured', keepOwnOrder);
Parse.Cloud.beforeFind(Parse.User, keepOwnOrder);
